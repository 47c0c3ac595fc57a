/*
 * Builds the product-picking panel: an expandable list whose group holds a three-column grid of
 * glass colour swatches and a footer link, and reports the tapped swatch to a listener. The
 * constructor fills the swatch lists and a title-to-list map. getView inflates the panel once and
 * hands that map to ExpandableListAdapter, which builds a GalleryAdapter grid for child 0 and the
 * footer for child 1. A tap in the grid stores the selection in the outer class's fields, calls
 * the listener and refreshes the list, so the grid is rebuilt and GalleryAdapter draws a border on
 * the chosen swatch. setOnProductSelected must run before the first getView, because the adapter
 * keeps the listener it is given at that point.
 */
package com.nornelin.glassgallery.view;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nornelin.glassgallery.R;
import com.nornelin.glassgallery.model.GlassModel;
import com.nornelin.glassgallery.utils.CoreUtils;
import com.nornelin.glassgallery.utils.RecyclerItemClickListener;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ProductSelectView {

    /**
     * Used only as the parent when inflating the panel, so the panel's layout params resolve; the
     * panel is not attached to it here.
     */
    LinearLayout rootLayout;
    private View mBaseView;
    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Group titles in display order; each title is also the key of its swatch list in
     * mGlassCollections.
     */
    private List<String> mGlassGroups;
    private List<GlassModel> mGlassCollectionsLaque;
    private List<GlassModel> mGlassCollectionsSilk;
    /**
     * Maps a group title to its swatches; being a LinkedHashMap, it keeps entries in insertion
     * order.
     */
    private Map<String, List<GlassModel>> mGlassCollections;
    private ExpandableListView mListProducts;
    private ExpandableListAdapter mAdapter;
    /**
     * Position of the tapped swatch within its own list, or -1 when none is chosen. It is always
     * read together with mProductSelectedIsGlossy, because the same index exists in both the
     * glossy and the non-glossy list.
     */
    private int mProductSelectedIndex = -1;
    /**
     * Set to 0 when a glossy swatch is tapped and to 1 otherwise.
     */
    private int mProductSelectedGroup = -1;
    private boolean mProductSelectedIsGlossy = true;
    private TextView mTxtSelectProduct;
    private TextView mTxtHelp;

    private LinearLayout mLayoutHelp;

    private OnProductSelectListener mProductSelectListener;

    /**
     * The context is cast to Activity here and in several other places, so any other kind of
     * Context throws ClassCastException.
     */
    public ProductSelectView(LinearLayout rootLayout, Context context) {
        this.rootLayout = rootLayout;
        this.mContext = context;
        mInflater = ((Activity) context).getLayoutInflater();
        mGlassGroups = new ArrayList<>();
        mGlassGroups.add(mContext.getString(R.string.apply_ssc));

        // Most colours are converted from CMYK percentages by CoreUtils into a colour string. The
        // few given as literal hex strings must also be in a form that Color.parseColor accepts,
        // since onBindViewHolder parses every one of them.
        mGlassCollectionsLaque = new ArrayList<>();
        mGlassCollectionsLaque.add(new GlassModel(CoreUtils.getColorCodeHexFromCYMK(41, 65, 81, 39), "Cool Earth", true, 1));
        mGlassCollectionsLaque.add(new GlassModel(CoreUtils.getColorCodeHexFromCYMK(90, 40, 20, 3), "Calm Sky", true, 2));
        mGlassCollectionsLaque.add(new GlassModel(CoreUtils.getColorCodeHexFromCYMK(2, 8, 32, 0), "Ivory", true, 3));
        mGlassCollectionsLaque.add(new GlassModel(CoreUtils.getColorCodeHexFromCYMK(2, 2, 5, 0), "Extra White", true, 4));
        mGlassCollectionsLaque.add(new GlassModel(CoreUtils.getColorCodeHexFromCYMK(0, 0, 0, 0), "Ultra White", true, 5));
        mGlassCollectionsLaque.add(new GlassModel(CoreUtils.getColorCodeHexFromCYMK(8, 35, 100, 0), "Solar Yellow", true, 6));
        mGlassCollectionsLaque.add(new GlassModel(CoreUtils.getColorCodeHexFromCYMK(95, 70, 0, 0), "Atoll Blue", true, 7));
        mGlassCollectionsLaque.add(new GlassModel(CoreUtils.getColorCodeHexFromCYMK(50, 35, 100, 0), "Pista Green", true, 8));
        mGlassCollectionsLaque.add(new GlassModel(CoreUtils.getColorCodeHexFromCYMK(21, 94, 100, 12), "Flame Red", true, 9));
        mGlassCollectionsLaque.add(new GlassModel(CoreUtils.getColorCodeHexFromCYMK(20, 100, 100, 50), "Opera Red", true, 10));
        mGlassCollectionsLaque.add(new GlassModel(CoreUtils.getColorCodeHexFromCYMK(0, 75, 100, 0), "Fusion Orange", true, 11));
        mGlassCollectionsLaque.add(new GlassModel(CoreUtils.getColorCodeHexFromCYMK(60, 20, 100, 22), "Olive Green", true, 12));
        mGlassCollectionsLaque.add(new GlassModel(CoreUtils.getColorCodeHexFromCYMK(14, 0, 32, 0), "Almond Green", true, 13));
        mGlassCollectionsLaque.add(new GlassModel(CoreUtils.getColorCodeHexFromCYMK(100, 100, 31, 38), "Casis Purple", true, 14));
        mGlassCollectionsLaque.add(new GlassModel(CoreUtils.getColorCodeHexFromCYMK(0, 0, 0, 100), "Black", true, 15));
        mGlassCollectionsLaque.add(new GlassModel(CoreUtils.getColorCodeHexFromCYMK(50, 41, 48, 8), "Titanium Grey", true, 16));
        mGlassCollectionsLaque.add(new GlassModel(CoreUtils.getColorCodeHexFromCYMK(25, 71, 77, 60), "Choco Brown", true, 17));
        mGlassCollectionsLaque.add(new GlassModel(CoreUtils.getColorCodeHexFromCYMK(70, 1, 43, 0), "Mint Green", true, 18));
        mGlassCollectionsLaque.add(new GlassModel(CoreUtils.getColorCodeHexFromCYMK(83, 17, 5, 10), "Aqua Blue", true, 19));
        mGlassCollectionsLaque.add(new GlassModel(CoreUtils.getColorCodeHexFromCYMK(0, 10, 5, 0), "Petal Pink", true, 20));

        mGlassCollectionsLaque.add(new GlassModel("#CCFFFF", "Sky Blue", true, 21));
        mGlassCollectionsLaque.add(new GlassModel(CoreUtils.getColorCodeHexFromCYMK(25, 0, 10, 0), "Aquamarine", true, 22));
        mGlassCollectionsLaque.add(new GlassModel("#FFFF80", "Lemon Yellow", true, 23));
        mGlassCollectionsLaque.add(new GlassModel(CoreUtils.getColorCodeHexFromCYMK(2, 0, 0, 27), "Argent Metallise", true, 24));
        mGlassCollectionsLaque.add(new GlassModel(CoreUtils.getColorCodeHexFromCYMK(19, 24, 37, 0), "Champagne", true, 25));
        mGlassCollectionsLaque.add(new GlassModel(CoreUtils.getColorCodeHexFromCYMK(40, 0, 65, 0), "Vert Onyx Metallise", true, 26));


        // Each entry here passes false as the glossy flag, which makes GalleryAdapter hide the
        // glass-effect overlay and match the selection against the non-glossy case.
        mGlassCollectionsSilk = new ArrayList<>();
        mGlassCollectionsSilk.add(new GlassModel("#AEAFA9", "Steel", false, 1));
        mGlassCollectionsSilk.add(new GlassModel("#A80000", "Flame Red", false, 1));
        mGlassCollectionsSilk.add(new GlassModel("#ECC255", "Solar Yellow", false, 1));
        mGlassCollectionsSilk.add(new GlassModel("#DDC987", "Ivory", false, 1));
        mGlassCollectionsSilk.add(new GlassModel("#FFFFFF", "Ultra White", false, 1));
        mGlassCollections = new LinkedHashMap<>();
        // Only the first group title is mapped, and it points to the glossy list.
        mGlassCollections.put(mGlassGroups.get(0), mGlassCollectionsLaque);

    }

    /**
     * Must be called before the first getView that creates the adapter. The adapter copies this
     * reference when it is built, and the grid's tap handler calls it without a null check.
     */
    public void setOnProductSelected(OnProductSelectListener selectListener) {
        mProductSelectListener = selectListener;
    }

    @TargetApi(21)
    public View getView() {
        // On the first call this inflates and wires the panel; later calls return the cached view.
        // After clearView it inflates again but reuses the existing adapter, so group and swatch
        // data carry over.
        if (mBaseView == null) {
            mBaseView = mInflater.inflate(R.layout.view_product_select, rootLayout, false);
            mTxtSelectProduct = (TextView) mBaseView.findViewById(R.id.txt_select_product);
            mTxtSelectProduct.setTypeface(CoreUtils.sharedInstace(mContext).typeMontSerratRegular);
            mTxtHelp = (TextView) mBaseView.findViewById(R.id.txt_help);
            mTxtHelp.setTypeface(CoreUtils.sharedInstace(mContext).typeMontSerratRegular);
            mLayoutHelp = (LinearLayout) mBaseView.findViewById(R.id.layout_help);
            // Tapping the help area opens a modal dialog with the help text; its single button
            // only dismisses it.
            mLayoutHelp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
                    // set title
                    alertDialogBuilder.setTitle(mContext.getString(R.string.app_name));
                    // set dialog message
                    alertDialogBuilder
                            .setMessage(R.string.help_product)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // if this button is clicked, just close
                                    // the dialog box and do nothing
                                    dialog.dismiss();
                                }
                            });
                    // create alert dialog
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    // show it
                    alertDialog.show();
                }
            });

            mListProducts = (ExpandableListView) mBaseView.findViewById(R.id.list_products);
            // The adapter is created only once and survives clearView, so the listener and group
            // list it captured stay in use.
            if (mAdapter == null) {
                if (mGlassCollections.size() > 1) {
                    mGlassCollections.remove(1);
                }
                mAdapter = new ExpandableListAdapter(mContext, mGlassGroups, mGlassCollections, mProductSelectListener);
            }
            mListProducts.setAdapter(mAdapter);
            // Expands the group at once so the swatch grid is visible without a tap.
            mListProducts.expandGroup(0);
            // Returning false leaves child clicks to the list's default handling; taps on swatches
            // are caught by the grid's own touch listener instead.
            mListProducts.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                @Override
                public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                            int childPosition, long id) {
                    return false;
                }
            });
        }
        return mBaseView;
    }

    /**
     * Drops the cached view so the next getView inflates a fresh one, and clears the selected
     * index so no border is drawn. The glossy flag and the selected group keep their last values.
     */
    public void clearView() {
        mBaseView = null;
        mProductSelectedIndex = -1;
    }

    /**
     * Places the expand indicator near the right edge. For example, a width of 1080 px at density
     * 3 gives bounds from 1080-105=975 to 1080-15=1065.
     */
    private void setGroupIndicatorToRight() {
        /* Get the screen width */
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) mContext).getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;

        mListProducts.setIndicatorBounds(width - getDipsFromPixel(35), width - getDipsFromPixel(5));
    }

    /**
     * Multiplies by the screen density and adds 0.5 before the int cast, so positive results round
     * to the nearest whole number. At density 1.5, 35 gives 52.5+0.5=53; at density 2.0 it gives
     * 70.5, which is cut to 70.
     */
    public int getDipsFromPixel(float pixels) {
        // Get the screen's density scale
        final float scale = mContext.getResources().getDisplayMetrics().density;
        // Convert the dps to pixels, based on density scale
        return (int) (pixels * scale + 0.5f);
    }

    /**
     * Callback that receives the model of the swatch tapped in the grid.
     */
    public interface OnProductSelectListener {
        void selectedGlassModel(GlassModel glassModel);
    }

    /**
     * Serves each group as a header row plus exactly two children: the swatch grid at position 0
     * and the footer link at position 1.
     */
    public class ExpandableListAdapter extends BaseExpandableListAdapter {
        private Context context;
        private Map<String, List<GlassModel>> productCollections;
        private List<String> productGroups;
        private OnProductSelectListener productSelectListener;

        public ExpandableListAdapter(Context context, List<String> productGroups, Map<String, List<GlassModel>> productCollections, OnProductSelectListener productSelectListener) {
            this.context = context;
            this.productCollections = productCollections;
            this.productGroups = productGroups;
            this.productSelectListener = productSelectListener;
        }

        /**
         * Returns the group's whole swatch list, whatever childPosition is; getChildView casts the
         * result back to a list.
         */
        public Object getChild(int groupPosition, int childPosition) {
            return productCollections.get(productGroups.get(groupPosition));
        }

        @Override
        public void onGroupCollapsed(int groupPosition) {
            Log.d("opencvg", "2");
        }

        /**
         * The child id is its position, so 0 for the grid and 1 for the footer.
         */
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        /**
         * Holds the list last fetched in getChildView; the grid's tap handler reads from it to
         * turn a tapped position into its model.
         */
        private List<GlassModel> selectedListGlass;

        /**
         * Inflates a new view instead of reusing convertView, so each call builds a fresh
         * GalleryAdapter that reads the current selection fields.
         */
        public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            selectedListGlass = (List<GlassModel>) getChild(groupPosition, childPosition);
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            if (childPosition == 0) {
                convertView = inflater.inflate(R.layout.item_glass_child, null);
                RecyclerView listGlassImages = (RecyclerView) convertView.findViewById(R.id.list_images);
                listGlassImages.setLayoutManager(new GridLayoutManager(mContext, 3));
                GalleryAdapter adapter = new GalleryAdapter(mContext, selectedListGlass);
                listGlassImages.setAdapter(adapter);
                // Re-expands group 0 whenever the grid row is built.
                mListProducts.expandGroup(0);
                listGlassImages.addOnItemTouchListener(new RecyclerItemClickListener(mContext, new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        // Records the tapped position and finish. When two groups are listed, it
                        // removes the other one: index 1 for a glossy swatch, index 0 otherwise.
                        // It then informs the listener and notifies the list, so the grid row is
                        // rebuilt and the border moves to the new swatch.
                        GlassModel model = selectedListGlass.get(position);
                        mProductSelectedIndex = position;
                        mProductSelectedIsGlossy = model.getGlossy();

                        if (mProductSelectedIsGlossy) {
                            mProductSelectedGroup = 0;
                            if (productGroups.size() == 2) productGroups.remove(1);
                        } else {
                            mProductSelectedGroup = 1;
                            if (productGroups.size() == 2) productGroups.remove(0);
                        }

                        productSelectListener.selectedGlassModel(model);
                        notifyDataSetChanged();
                    }
                }));
            } else if (childPosition == 1) {
                convertView = inflater.inflate(R.layout.product_list_footer, null);
                TextView txtMoreInfo = (TextView) convertView.findViewById(R.id.txt_more_info);
                txtMoreInfo.setTypeface(CoreUtils.sharedInstace(context).typeMontSerratRegular);

                txtMoreInfo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The footer link opens a product page in the browser through ACTION_VIEW;
                        // the group at position 1 gets a second page, and any other group gets the
                        // first.
                        String url = "http://glassmaker.example/product/1065/planilaque-evolution";
                        if (groupPosition == 1)
                            url = "http://glassmaker.example/in/housedesigns/planisilk.htm";
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        mContext.startActivity(browserIntent);
                    }
                });
            }
            return convertView;
        }

        public int getChildrenCount(int groupPosition) {
            // one child for the glass grid, one for the footer
            return 2;
        }

        public Object getGroup(int groupPosition) {
            return productGroups.get(groupPosition);
        }

        public int getGroupCount() {
            return productGroups.size();
        }

        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        private int onbindtemp = 0;

        /**
         * Reuses convertView when one is given, so every field is set on every call. The subtitle
         * depends on the exact group-title text, and any other title clears it.
         */
        public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            String groupName = (String) getGroup(groupPosition);
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.item_glass_group, null);
            }
            TextView title = (TextView) convertView.findViewById(R.id.txt_title);
            TextView subTitle = (TextView) convertView.findViewById(R.id.txt_sub_title);
            ImageView imgGroupIndicator = (ImageView) convertView.findViewById(R.id.img_group_indicator);
            title.setTypeface(CoreUtils.sharedInstace(context).typeMontSerratRegular);
            subTitle.setTypeface(CoreUtils.sharedInstace(context).typeMontSerratLight);
            title.setText(groupName);
            subTitle.setTextColor(Color.rgb(174, 173, 179));
            switch (groupName) {
                case "SGG Planilaque":
                    subTitle.setText("Glossy finish");
                    break;
                case "SGG PlaniSilk":
                    subTitle.setText("Matte Finish");
                    break;
                default:
                    subTitle.setText("");
                    break;
            }
            // The indicator image's selected state follows the group's expansion, so a state-list
            // drawable can show the open or closed look.
            imgGroupIndicator.setSelected(isExpanded);

            return convertView;
        }

        public boolean hasStableIds() {
            return true;
        }

        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }

    /**
     * Grid adapter for one swatch list, showing each swatch's colour, name, glass overlay and
     * selection border.
     */
    public class GalleryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Caches the views of one swatch cell, looked up once when the holder is created.
         */
        class MyItemHolder extends RecyclerView.ViewHolder {
            LinearLayout mLayoutProductItem;
            ImageView mImgGlassColor;
            ImageView mImgGlassEffect;
            TextView mTxtGlassName;
            View mImgBorderSelected;

            public MyItemHolder(View itemView) {
                super(itemView);
                mLayoutProductItem = (LinearLayout) itemView.findViewById(R.id.layout_product_item);
                mImgGlassColor = (ImageView) itemView.findViewById(R.id.item_img);
                mImgGlassEffect = (ImageView) itemView.findViewById(R.id.img_glass_effect);
                mTxtGlassName = (TextView) itemView.findViewById(R.id.txt_glass_name);
                mImgBorderSelected = itemView.findViewById(R.id.img_border_selected);
            }
        }

        /**
         * The constructor always replaces this empty list with the list it is given, and keeps a
         * reference to that list rather than a copy.
         */
        List<GlassModel> data = new ArrayList<>();
        Context context;

        public GalleryAdapter(Context context, List<GlassModel> data) {
            this.context = context;
            this.data = data;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // This is where you inflate the layout (Giving a look to our rows)
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.glass_list_item, parent, false);
            RecyclerView.ViewHolder viewHolder = new MyItemHolder(v);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Color.parseColor throws IllegalArgumentException for a colour string it cannot
            // parse, so every model's colour code must be a valid hex colour.
            GlassModel currentObj = data.get(position);
            ((MyItemHolder) holder).mImgGlassColor.setBackgroundColor(Color.parseColor(currentObj.getColorCode()));
            Log.d("openCV", "ColorInt : " + String.valueOf(Color.parseColor(currentObj.getColorCode())));
            ((MyItemHolder) holder).mTxtGlassName.setText(currentObj.getName());
            ((MyItemHolder) holder).mTxtGlassName.setTypeface(CoreUtils.sharedInstace(context).typeMontSerratRegular);
            ((MyItemHolder) holder).mImgBorderSelected.setVisibility(View.GONE);
            // The border is hidden first because recycled holders may still show an earlier
            // selection. It is shown again only when both the finish and the position match the
            // stored selection, so index 3 in the glossy list does not also mark index 3 in the
            // other list.
            if (currentObj.getGlossy()) {
                ((MyItemHolder) holder).mImgGlassEffect.setVisibility(View.VISIBLE);
                if (mProductSelectedIsGlossy && position == mProductSelectedIndex) {
                    ((MyItemHolder) holder).mImgBorderSelected.setVisibility(View.VISIBLE);
                }
            } else {
                ((MyItemHolder) holder).mImgGlassEffect.setVisibility(View.GONE);
                if (!mProductSelectedIsGlossy && position == mProductSelectedIndex) {
                    ((MyItemHolder) holder).mImgBorderSelected.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public int getItemCount() {
            // The grid's row count follows the live size of the shared list.
            return data.size();
        }
    }

}
