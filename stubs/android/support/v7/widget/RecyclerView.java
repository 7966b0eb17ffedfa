// Stand-in for the Android Support Library's RecyclerView: a ViewGroup that holds a layout manager
// and hands its attach and detach on to it; only the members this project calls.
package android.support.v7.widget;

import android.content.Context;
import android.view.ViewGroup;

public class RecyclerView extends ViewGroup {

    private LayoutManager layout;

    private final Recycler recycler = new Recycler();

    public RecyclerView(Context context) {
        super(context);
    }

    public void setLayoutManager(LayoutManager layout) {
        if (this.layout != null && isAttachedToWindow()) {
            this.layout.onDetachedFromWindow(this, this.recycler);
        }
        this.layout = layout;
        if (layout != null && isAttachedToWindow()) {
            layout.onAttachedToWindow(this);
        }
    }

    public LayoutManager getLayoutManager() {
        return this.layout;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (this.layout != null) {
            this.layout.onAttachedToWindow(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (this.layout != null) {
            this.layout.onDetachedFromWindow(this, this.recycler);
        }
    }

    /**
     * This lays out nothing, unlike the library's RecyclerView, whose layout manager places the
     * children.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    }

    public static final class Recycler {
    }

    public abstract static class LayoutManager {

        public void onAttachedToWindow(RecyclerView view) {
        }

        public void onDetachedFromWindow(RecyclerView view, Recycler recycler) {
        }
    }
}
