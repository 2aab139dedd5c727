/*
 * Row holder with only the base separator behaviour.
 */
package by.soldalio.translating.adapter.holder;

import android.view.View;

public class EmptyHolder extends BaseHolder {

    public EmptyHolder(View view) {
        super(view);
    }
}
