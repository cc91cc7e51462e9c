package popup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvotix.turkish.R;

import java.util.ArrayList;

import app.progress2.Measure;

/**
 * Rows of the in-game menu (PopupMenuFragment): each Measure gives the row's label (unit), its
 * value (name, or the factor as a percentage) and an icon (index, a drawable id, -1 for none).
 */
public class PopupMenuAdapter extends BaseAdapter {

    private final Context context;
    private final int appId;
    private final ArrayList<Measure> items;

    public PopupMenuAdapter(Context context, int appId, ArrayList<Measure> items) {
        this.context = context;
        this.appId = appId;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Measure getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.popup_menu_item, parent, false);
        Measure item = items.get(position);
        ImageView icon = view.findViewById(R.id.iconImg);
        if (item.getIndex() != -1) {
            icon.setImageResource(item.getIndex());
            icon.setVisibility(View.VISIBLE);
        } else {
            icon.setVisibility(View.GONE);
        }
        ((TextView) view.findViewById(R.id.labelTxt)).setText(item.getUnit());
        // Rows built with a factor (the progress, 0 to 1) have no name and show it in percent.
        ((TextView) view.findViewById(R.id.valueTxt)).setText(item.getName() != null ? item.getName() : Math.round(item.getFactor() * 100) + "%");
        return view;
    }
}
