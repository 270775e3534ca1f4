package info.accessibility_service.speekie.view;

import android.content.Context;
import android.support.v7.widget.DividerItemDecoration;

/**
 * A divider line between the rows of a vertical list.
 */
public class ClientsItemDecoration extends DividerItemDecoration {

    public ClientsItemDecoration(Context context) {
        super(context, VERTICAL);
    }
}
