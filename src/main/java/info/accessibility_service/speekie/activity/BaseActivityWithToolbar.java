/*
 * Base activity that inflates the subclass layout, binds views with ButterKnife, installs the
 * bound toolbar as the action bar and wraps the context for Calligraphy fonts. Subclasses supply
 * getLayoutId and must call super.onCreate before touching bound fields, since binding happens
 * there after setContentView. The touch dispatcher and hideKeyboard together dismiss the soft
 * keyboard when the user taps away from a focused field.
 */
package info.accessibility_service.speekie.activity;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import butterknife.BindView;
import butterknife.ButterKnife;

import info.accessibility_service.speekie.R;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public abstract class BaseActivityWithToolbar extends AppCompatActivity {
  @BindView(R.id.toolbar) protected Toolbar vToolbar;

  protected abstract Integer getLayoutId();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The layout must be set before binding, or ButterKnife finds no views to bind.
    setContentView(getLayoutId());
    ButterKnife.bind(this, this);
    if (vToolbar != null) {
      setSupportActionBar(vToolbar);
    }
    syncToolbarTitle();
  }

  protected void setHomeAsUpEnabled(final boolean enabled) {
    // Without a toolbar or a theme-provided action bar there is none, and this becomes a no-op.
    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(enabled);
    }
  }

  private void syncToolbarTitle() {
    // Re-setting the current title pushes it to the action bar, which at this point may be the
    // bound toolbar.
    if (getTitle() != null) {
      setTitle(getTitle());
    }
  }

  @Override
  protected void attachBaseContext(Context newBase) {
    super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
  }

  public void hideKeyboardFromFocus() {
    hideKeyboard(getCurrentFocus());
  }

  public void hideKeyboard(final View focusView) {
    if (focusView != null) {
      final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
      if (imm != null) {
        imm.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
      }
    }
  }

  // Hides the keyboard and clears focus when a touch ends outside the focused view,
  // unless focus moved to another EditText.
  @Override
  public boolean dispatchTouchEvent(final MotionEvent event) {
    if (event.getAction() == MotionEvent.ACTION_UP) {
      // Focus is read before and after dispatch to see whether the tap moved it.
      final View oldFocus = getCurrentFocus();
      if (oldFocus == null) return super.dispatchTouchEvent(event);
      final boolean handled = super.dispatchTouchEvent(event);
      View newFocus = getCurrentFocus();
      if (newFocus == null) {
        newFocus = oldFocus;
      }
      if (newFocus.equals(oldFocus)) {
        final Rect savedRect = new Rect();
        final int[] location = new int[2];
        oldFocus.getLocationOnScreen(location);
        // Screen rectangle of the old focus: a view at (100,200) sized 300x50 gives
        // (100,200,400,250), so an up at raw (150,260) falls outside and the keyboard is hidden.
        savedRect.set(location[0], location[1], location[0] + oldFocus.getWidth(), location[1] + oldFocus.getHeight());
        if (savedRect.contains((int) event.getRawX(), (int) event.getRawY())) {
          return handled;
        }
      } else if (newFocus instanceof EditText) {
        return handled;
      }

      hideKeyboard(oldFocus);
      newFocus.clearFocus();

      return handled;
    }

    return super.dispatchTouchEvent(event);
  }
}
