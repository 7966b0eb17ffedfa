// Stand-in for the Android Support Library's PreferenceViewHolder: it looks up views in the bound view.
package android.support.v7.preference;

import android.view.View;

public class PreferenceViewHolder {

    private final View itemView;

    public PreferenceViewHolder(View itemView) {
        this.itemView = itemView;
    }

    public View findViewById(int id) {
        return this.itemView.findViewById(id);
    }
}
