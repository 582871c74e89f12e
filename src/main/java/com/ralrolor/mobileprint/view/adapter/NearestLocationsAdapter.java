/*
 * Lists nearby locations with name, street, distance and logo. Distance is measured from the point
 * stored by setCurrentLocation. A logo bitmap is fetched asynchronously through RepositoryImpl the
 * first time an item with a logo URL is bound, then stored on the item so later binds reuse it.
 * Each holder remembers its bound item, so a late download is only drawn if the holder still shows
 * the same item.
 */
package com.ralrolor.mobileprint.view.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrolor.mobileprint.R;
import com.ralrolor.mobileprint.data.ErrorResult;
import com.ralrolor.mobileprint.data.RepositoryImpl;
import com.ralrolor.mobileprint.data.network.RepositoryCallback;
import com.ralrolor.mobileprint.data.network.response.models.Adress;
import com.ralrolor.mobileprint.data.network.response.models.NearestLocationItem;
import com.ralrolor.mobileprint.utils.LocationUtils;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class NearestLocationsAdapter extends RecyclerView.Adapter<NearestLocationsAdapter.VH> {
    private static final String TAG=NearestLocationsAdapter.class.getSimpleName();

    private List<NearestLocationItem> items=new ArrayList<>();
    private OnItemClickListener clickListener;
    private Context context;
    /**
     * Stays at 0.0, 0.0 until setCurrentLocation runs, so distances shown before then are measured
     * from that point.
     */
    private double mLatitude = 0.0, mLongitude = 0.0;

    public NearestLocationsAdapter(Context context, OnItemClickListener clickListener) {
        this.context=context;
        this.clickListener=clickListener;
    }

    public void setItems(List<NearestLocationItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * Does not notify the adapter, so new distances only appear when rows are next bound, for
     * example by a later setItems.
     */
    public void setCurrentLocation(double latitutde, double longitude) {
        this.mLatitude = latitutde;
        this.mLongitude = longitude;
    }

    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.item_nearest_location, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        holder.apply(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    class VH extends RecyclerView.ViewHolder {
        private ImageView imgImage;
        private TextView tvTitle;
        private TextView tvAdress;
        private TextView tvDistance;
        private ViewGroup container;
        /**
         * Compared by identity in the logo callbacks to detect that a recycled holder has moved on
         * to another item.
         */
        private NearestLocationItem boundItem;

        public VH(@NonNull View itemView) {
            super(itemView);
            imgImage = itemView.findViewById(R.id.directorySearchListImage);
            tvTitle = itemView.findViewById(R.id.directorySearchListTitle);
            tvAdress = itemView.findViewById(R.id.directorySearchListDesc);
            tvDistance = itemView.findViewById(R.id.directorySearchListDistance);
            container=itemView.findViewById(R.id.directorySearchListContainer);

        }

        public void apply(int position) {
            NearestLocationItem item=items.get(position);
            boundItem=item;
            tvTitle.setText(item.getName());
            Adress addres=item.getAddress();
            if (addres!=null){
                tvAdress.setText(addres.getStreet());
            } else {
                tvAdress.setText("");
            }
            // Reads index 0 as latitude and index 1 as longitude from the item's coordinate array.
            double latitutde=item.getLatlng()[0];
            double longitude=item.getLatlng()[1];
            LatLng location=new LatLng(latitutde,longitude);
            float[] results = new float[1];
            // Writes the distance in metres into results[0], which formatDistance then turns into
            // display text.
            Location.distanceBetween(
                    location.latitude, location.longitude, mLatitude, mLongitude, results
            );
            tvDistance.setText(LocationUtils.formatDistance(results[0]));
            String logoUrl=item.getLogoUrl();
            // No logo URL means the placeholder icon is shown and nothing is fetched.
            if (logoUrl==null){
                imgImage.setImageDrawable(context.getResources().getDrawable(R.drawable.list_icon));
            }else {
                // While the first download runs, the view keeps whatever image the recycled holder
                // showed before.
                if(item.getImage()==null){
                    RepositoryImpl.getInstance(context).getObjectLogoImage(logoUrl, new RepositoryCallback<Bitmap>() {
                        @Override
                        public void onSuccess(Bitmap result) {
                            // The bitmap is cached on the item even if the holder has been
                            // rebound, so the item's next bind uses it directly.
                            item.setImage(result);
                            if (boundItem == item) {
                                imgImage.setImageBitmap(result);
                            }
                        }

                        @Override
                        public void onError(ErrorResult errorResult) {
                            // The placeholder replaces the image only if the holder still shows
                            // this item; otherwise the failure is just logged.
                            if (boundItem == item) {
                                imgImage.setImageDrawable(context.getResources().getDrawable(R.drawable.list_icon));
                            }
                            Log.e(TAG, "onError: ", errorResult);
                        }
                    });
                }else {
                    imgImage.setImageBitmap(item.getImage());
                }
            }
            container.setOnClickListener(v -> clickListener.onItemClicked(item));
        }
    }

    public interface OnItemClickListener{
        void onItemClicked(NearestLocationItem item);
    }
}
