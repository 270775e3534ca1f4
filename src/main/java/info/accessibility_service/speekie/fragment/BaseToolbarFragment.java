/*
 * Inflates the layout a subclass names, binds its views with ButterKnife, and sets the host
 * activity's title from an optional subclass string after the view exists. Bindings are released
 * in onDestroyView. The rest are helpers for title text and menu-icon tinting. The host activity
 * must be a BaseActivityWithToolbar or getBaseActivity fails.
 */
package info.accessibility_service.speekie.fragment;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.ColorRes;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import info.accessibility_service.speekie.activity.BaseActivityWithToolbar;

public abstract class BaseToolbarFragment extends Fragment {

  /**
   * Set on each onCreateView and released in onDestroyView, so it covers exactly one view
   * lifetime.
   */
  private Unbinder unbinder;

  @Nullable @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    // attachToRoot is false because the fragment manager adds the returned view to the container
    // itself.
    View view = inflater.inflate(getLayoutResId(), container, false);
    unbinder = ButterKnife.bind(this, view);
    return view;
  }

  @Override public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    initTitle();
  }

  @Override public void onDestroyView() {
    super.onDestroyView();
    // Clears the bound view fields so the fragment stops referring to the destroyed view.
    unbinder.unbind();
  }

  private void initTitle() {
    //get title from subclass
    if (getTitleResId() != null) {
      setTitleRes(getTitleResId());
    }
  }

  /**
   * Must not return null, since unboxing it for inflate would throw NullPointerException.
   */
  protected abstract Integer getLayoutResId();

  @Nullable
  protected Integer getTitleResId() {
    return null;
  }

  protected BaseActivityWithToolbar getBaseActivity() {
    // Throws ClassCastException if the host activity is of another type.
    return (BaseActivityWithToolbar) getActivity();
  }

  protected void setTitle(String title) {
    getBaseActivity().setTitle(title);
  }

  protected void setTitleRes(@StringRes Integer title) {
    setTitle(getString(title));
  }

  /**
   * For TransmitFragment this yields "TransmitFragment".
   */
  public String screenName() {
    return getClass().getSimpleName();
  }

  protected void tintMenuIcon(MenuItem item, @ColorRes int colorRes) {
    Drawable icon = item.getIcon();
    if (icon != null) {
      // mutate keeps the color filter from spreading to other drawables that share this icon's
      // constant state.
      icon.mutate();
      icon.setColorFilter(getThemeColor(colorRes), PorterDuff.Mode.SRC_ATOP);
    }
  }

  protected int getThemeColor(@ColorRes int res) {
    return ContextCompat.getColor(getContext(), res);
  }
}
