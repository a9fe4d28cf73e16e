/*
 * Shows a list of Dentist entries as RecyclerView rows and sends taps on a row's action buttons
 * back to the caller as the Dentist for that row. onCreateViewHolder inflates a row and gives the
 * holder a position-based listener. That listener turns the tapped position into the matching
 * element of the dentists list and passes it to OnDentistActionListener. onBindViewHolder decides
 * which fields and buttons each row shows from three sources: the entry's functions bits, its
 * coordinates and whether its strings are empty. The list belongs to the caller and is shared with
 * this adapter, and addDentists appends to that same list.
 */
package app.ui.adapters;

import app.fragments.BackgroundUtils;
import app.manager.UIManager;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import net.soltarel.elraton.R;
import net.soltarel.littlefairy.core.data.Dentist;

/**
 * One view type is used. Each row inflates row_dentists_list, and the adapter reads rows straight
 * from the dentists list by index.
 */
public class DentistAdapter extends RecyclerView.Adapter {

    private final Context context;
    /**
     * The caller's list, not a copy. Every row lookup and every click lookup indexes into it at
     * the time of the call.
     */
    private final List dentists;
    private OnDentistActionListener listener;

    public DentistAdapter(Context context, List dentists, OnDentistActionListener listener) {
        this.context = context;
        this.dentists = dentists;
        this.listener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        // Returns 0 for every position, so the viewType == 0 branch in onBindViewHolder binds
        // every row.
        return 0;
    }

    @Override
    public DentistViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View dv = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_dentists_list, parent, false);
        // The anonymous listener maps a row position to dentists.get(position) when the click
        // happens. The position must therefore still be within the list's current size.
        return new DentistViewHolder(dv, new DentistViewHolder.DentistActionListener() {

            @Override
            public void onLikeClick(int position) {
                listener.onDentistLike((Dentist)dentists.get(position));
            }

            @Override

            public void onMapClick(int position) {
                listener.onDentistMap((Dentist)dentists.get(position));
            }

            @Override
            public void onEmailClick(int position) {
                listener.onDentistEmail((Dentist)dentists.get(position));
            }

            @Override
            public void onPersonalEmailClick(int position) {
                listener.onDentistPersonalEmail((Dentist)dentists.get(position));
            }
        });
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int viewType = getItemViewType(position);

        if (viewType == 0) {
            DentistViewHolder avh = (DentistViewHolder)holder;
            Dentist dentist = (Dentist)dentists.get(position);
            // functions is a bit mask of the actions enabled for this entry
            boolean hasPhone = (dentist.functions & 1) == 1
                    && UIManager.getInstance().hasPhoneFeature();
            // For example, functions = 6 (binary 110) gives hasEmail true and hasLike false. It
            // gives hasPhone false because bit 1 is clear, and hasMap depends on the coordinates.
            boolean hasEmail = (dentist.functions & 2) == 2;
            boolean hasLike = (dentist.functions & 8) == 8;
            // The map needs bit 4 plus a nonzero latitude and a nonzero longitude. A coordinate of
            // exactly 0.0 counts as no location.
            boolean hasMap = ((dentist.functions & 4) == 4)
                    && dentist.latitude != 0.0
                    && dentist.longitude != 0.0;

            Resources r = context.getResources();
            // Preset to the dentist label. The default label precedes case 0 and falls into its
            // body, so any type outside 1..5 (for example 7 or -1) also shows the dentist label.
            String type = r.getString(R.string.type_dentist);

            switch (dentist.type) {
                default:
                case 0:
                    type = r.getString(R.string.type_dentist);
                    break;
                case 1:
                    type = r.getString(R.string.type_hygienist);
                    break;
                case 2:
                    type = r.getString(R.string.type_odonto);
                    break;
                case 3:
                    type = r.getString(R.string.type_speech);
                    break;
                case 4:
                    type = r.getString(R.string.type_nutritionist);
                    break;
                case 5:
                    type = r.getString(R.string.type_paediatrician);
                    break;
            }

            boolean hasName = dentist.name != null && !dentist.name.isEmpty();
            boolean hasStudio = dentist.studio != null && !dentist.studio.isEmpty();
            boolean hasEmailPersonal = dentist.emailPersonal != null && !dentist.emailPersonal.isEmpty();
            // hasEmail is the permission bit, and hasEmail2 is whether the general email string
            // exists. Each email button needs both its permission and its own address.
            boolean hasEmail2 = dentist.email != null && !dentist.email.isEmpty();

            if (avh.getEmailPersonalButton() != null) {
                // The email and map buttons use INVISIBLE, so they keep their space and the button
                // row keeps its layout. The text rows below use GONE and collapse.
                avh.getEmailPersonalButton().setVisibility(hasEmail && hasEmailPersonal ? View.VISIBLE : View.INVISIBLE);
            }

            if (avh.getEmailButton() != null) {
                avh.getEmailButton().setVisibility(hasEmail && hasEmail2 ? View.VISIBLE : View.INVISIBLE);
            }

            if (avh.getMapButton() != null) {
                avh.getMapButton().setVisibility(hasMap ? View.VISIBLE : View.INVISIBLE);
            }

            // The name, studio, phone and address rows collapse with GONE when empty. The phone
            // row also collapses when bit 1 is clear or the device lacks the phone feature.
            avh.getNameView().setVisibility(hasName ? View.VISIBLE : View.GONE);
            avh.getStudioBox().setVisibility(hasStudio ? View.VISIBLE : View.GONE);
            avh.getPhoneBox().setVisibility(hasPhone ? View.VISIBLE : View.GONE);
            avh.getAddressView().setVisibility(dentist.address != null && !dentist.address.isEmpty() ? View.VISIBLE : View.GONE);
            // This box depends only on a personal address being present, not on email bit 2.
            avh.getActionsPersonal().setVisibility(hasEmailPersonal ? View.VISIBLE : View.GONE);
            if (avh.getLikeButton() != null) {
                // The like button needs bit 8 and at least one address. For example, functions = 8
                // with only a personal email shows it, and functions = 8 with both addresses empty
                // hides it.
                avh.getLikeButton().setVisibility(hasLike && (hasEmail2 || hasEmailPersonal) ? View.VISIBLE : View.GONE);
                // A like value of 1 shows the filled heart. Any other value shows the outline.
                avh.getLikeButton().setBackground(
                    BackgroundUtils.getDrawableCompat(r, dentist.like == 1 ? R.drawable.ic_baseline_favorite_24 : R.drawable.ic_outline_favorite_border_24));
            }
            // Texts are set whatever the visibility, so a recycled row never keeps the previous
            // entry's text in a hidden view.
            avh.getNameView().setText(dentist.name);
            avh.getTypeView().setText(type);
            avh.getStudioView().setText(dentist.studio);
            avh.getPhoneView().setText(dentist.phone);
            avh.getAddressView().setText(dentist.address);
            // The distance value's string form is joined with the suffix resource, for example a
            // distance of 3 gives "3" followed by the suffix text.
            avh.getDistanceView().setText(dentist.distance + r.getString(R.string.distance_suffix));
        }
    }

    @Override
    public int getItemCount() {
        // A null list reports zero rows.
        return dentists == null ? 0 : dentists.size();
    }

    public void addDentists(List dentistList) {
        // Appends to the shared list and sends no change notification. The caller must notify the
        // adapter before the new rows appear.
        dentists.addAll(dentistList);
    }

    /**
     * Looks up each row's views once. The four action buttons are optional. Their clicks pass
     * getAdapterPosition() as the position to the adapter's listener.
     */
    public static class DentistViewHolder extends RecyclerView.ViewHolder {

        private final TextView nameView;
        private final TextView typeView;
        private final TextView studioView;
        private final TextView phoneView;
        private final TextView addressView;
        private final TextView distanceView;
        private final Button emailPersonalButton;
        private final Button emailButton;
        private final Button mapButton;
        private final Button likeButton;
        private final LinearLayout studioBox;
        private final LinearLayout phoneBox;
        private final LinearLayout actionsPersonal;
        private final DentistActionListener listener;

        /**
         * Only the action buttons are null-checked here. The text views and boxes are used
         * unguarded in onBindViewHolder, so the layout must contain them.
         */
        public DentistViewHolder(View itemView, DentistActionListener listener) {
            super(itemView);
            this.listener = listener;
            nameView = itemView.findViewById(R.id.name);
            typeView = itemView.findViewById(R.id.type);
            studioView = itemView.findViewById(R.id.studio);
            phoneView = itemView.findViewById(R.id.phone);
            addressView = itemView.findViewById(R.id.address);
            distanceView = itemView.findViewById(R.id.distance);
            studioBox = itemView.findViewById(R.id.studioBox);
            phoneBox = itemView.findViewById(R.id.phoneBox);
            actionsPersonal = itemView.findViewById(R.id.actionsPersonal);

            emailPersonalButton = itemView.findViewById(R.id.action_send_email_personal);
            if (emailPersonalButton != null) {
                emailPersonalButton.setOnClickListener(v -> onPersonalEmailClicked(listener, v));
            }

            emailButton = itemView.findViewById(R.id.action_send_email);
            if (emailButton != null) {
                emailButton.setOnClickListener(v -> onEmailClicked(listener, v));
            }

            mapButton = itemView.findViewById(R.id.action_map);
            if (mapButton != null) {
                mapButton.setOnClickListener(v -> onMapClicked(listener, v));
            }

            likeButton = itemView.findViewById(R.id.action_like_studio);
            if (likeButton != null) {
                likeButton.setOnClickListener(v -> onLikeClicked(listener, v));
            }
        }

        /**
         * getAdapterPosition() is read at click time, not bind time, so the position reflects
         * where the row sits in the adapter when it is tapped.
         */
        private void onPersonalEmailClicked(DentistActionListener listener, View v) {
            listener.onPersonalEmailClick(getAdapterPosition());
        }

        private void onEmailClicked(DentistActionListener listener, View v) {
            listener.onEmailClick(getAdapterPosition());
        }

        private void onMapClicked(DentistActionListener listener, View v) {
            listener.onMapClick(getAdapterPosition());
        }

        private void onLikeClicked(DentistActionListener listener, View v) {
            listener.onLikeClick(getAdapterPosition());
        }

        public TextView getNameView() {
            return nameView;
        }

        public TextView getTypeView() {
            return typeView;
        }

        public TextView getStudioView() {
            return studioView;
        }

        public TextView getPhoneView() {
            return phoneView;
        }

        public TextView getAddressView() {
            return addressView;
        }

        public TextView getDistanceView() {
            return distanceView;
        }

        public LinearLayout getStudioBox() {
            return studioBox;
        }

        public LinearLayout getPhoneBox() {
            return phoneBox;
        }

        public LinearLayout getActionsPersonal() {
            return actionsPersonal;
        }

        public Button getEmailPersonalButton() {
            return emailPersonalButton;
        }

        public Button getEmailButton() {
            return emailButton;
        }

        public Button getMapButton() {
            return mapButton;
        }

        public Button getLikeButton() {
            return likeButton;
        }

        /**
         * These callbacks are position-based and implemented by the adapter, which converts each
         * position into a Dentist before calling OnDentistActionListener.
         */
        public interface DentistActionListener {

            void onLikeClick(int position);

            void onMapClick(int position);

            void onEmailClick(int position);

            void onPersonalEmailClick(int position);
        }
    }

    /**
     * Implemented by the caller. Each method receives the Dentist element behind the tapped row,
     * looked up by index in the adapter's list.
     */
    public interface OnDentistActionListener {
        void onDentistLike(Dentist dentist);

        void onDentistMap(Dentist dentist);

        void onDentistEmail(Dentist dentist);

        void onDentistPersonalEmail(Dentist dentist);
    }
}
