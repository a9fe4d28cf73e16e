/*
 * Shows an array of Picture objects in a grid, each cell with an image and a label. Colours are
 * chosen once in the constructor from the current gender theme, and the main picture always gets a
 * fixed main style. For each cell, getView picks an image source by checking PictureCache: first
 * the picture's name, then uniqueId plus ".jpg", then its path without a cache check. It then
 * hands that source to the shared ImageDownloader.
 */
package app.ui.adapters;

import app.chart.helpers.ImageDownloader;
import app.fragments.BackgroundUtils;
import app.manager.PictureCache;
import app.manager.UIManager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.soltarel.elraton.R;
import net.soltarel.littlefairy.core.data.Picture;

public class PictureGridAdapter extends BaseAdapter {

    private Picture[] pictures;
    private final Context context;
    private ImageDownloader imageLoader;
    private int theme;
    private int defaultBackground;
    private int defaultTextColor;
    private int mainBackground;
    private int mainTextColor;

    public PictureGridAdapter(Context context, Picture[] pictures) {
        this.context = context;
        this.pictures = pictures;

        imageLoader = UIManager.getInstance().getCache();

        UIManager uim = UIManager.getInstance();
        // The theme is read once. A later theme change does not restyle this adapter's cells until
        // a new adapter is built.
        theme = uim.getCurrentGender();

        // The female and male themes get the same white background and dark gray text. Any other
        // theme value gets the main drawable and white text, so non-main cells then look like the
        // main one.
        if (uim.isFemale(theme)) {
            defaultBackground = android.R.color.white;
            defaultTextColor = R.color.AppGrayDark;
        } else if (uim.isMale(theme)){
            defaultBackground = android.R.color.white;
            defaultTextColor = R.color.AppGrayDark;
        } else {
            defaultBackground = R.drawable.picture_main;
            defaultTextColor = android.R.color.white;
        }

        mainBackground = R.drawable.picture_main;
        mainTextColor = android.R.color.white;
    }

    @Override
    public int getCount() {
        // The count is the array length, so the array must not be null.
        return pictures.length;
    }

    @Override
    public Object getItem(int position) {
        // No item objects are exposed through the adapter. Callers must read the pictures array by
        // position instead.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.gridview_image, parent, false);

            PictureViewHolder avh = new PictureViewHolder();
            avh.imageView = convertView.findViewById(R.id.gv_image);
            avh.dateView = convertView.findViewById(R.id.gv_date);

            convertView.setTag(avh);
        }

        PictureViewHolder avh = (PictureViewHolder)convertView.getTag();

        // A recycled row is styled again for its new picture. The main picture always gets the
        // main background and white text, whatever the theme.
        LinearLayout container = convertView.findViewById(R.id.gv_container);
        boolean isMain = pictures[position].main;
        int background = isMain ? mainBackground : defaultBackground;
        int textColor = isMain ? mainTextColor : defaultTextColor;

        BackgroundUtils.setBackgroundResourceCompat(
            container,
            background
        );

        // textColor holds a colour resource id, resolved here to a colour value.
        avh.dateView.setTextColor(context.getResources().getColor(textColor));

        avh.dateView.setText(pictures[position]._label);

        // The order is: the cached name first, then a cached uniqueId file (uniqueId 42 gives
        // "42.jpg"), then the raw path.
        String path = pictures[position].name;

        if (!PictureCache.getInstance().hasPicture(path)) {
            path = pictures[position].uniqueId + ".jpg";
            if (!PictureCache.getInstance().hasPicture(path)) path = pictures[position].path;
        }

        // With a null or empty final path, no image load is started and a recycled row
        // drops the image of its earlier picture.
        if (path != null && !path.isEmpty()) imageLoader.display(
            path,
            avh.imageView,
            R.drawable.placeholder
        );
        else avh.imageView.setImageDrawable(null);

        return convertView;
    }

    static class PictureViewHolder {
        public ImageView imageView;
        public TextView dateView;
    }
}
