package io.waypoint.adapters.viewholders;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import io.waypoint.MainActivity;
import io.waypoint.R;
import io.waypoint.fragments.PersonFragment;
import io.waypoint.helpers.ImageHelper;
import io.waypoint.models.User;

import java.io.InputStream;
import java.net.URL;
import java.util.Locale;

/**
 * Card for a user with a known location. It shows the name, address, last-update time, a static
 * map centred on the user, and a profile image.
 */
public class UserViewHolder extends RecyclerView.ViewHolder implements IUserViewHolder {
    private Context _context;

    public TextView nameTextView;
    public TextView addressTextView;
    public TextView timeTextView;
    public ImageView mapImageView;
    public ImageView profileImageView;

    public UserViewHolder(Context context, View view) {
        super(view);

        _context = context;

        nameTextView = view.findViewById(R.id.person_card_name);
        addressTextView = view.findViewById(R.id.person_card_address);
        timeTextView = view.findViewById(R.id.person_card_time);
        mapImageView = view.findViewById(R.id.person_card_map);
        profileImageView = view.findViewById(R.id.person_card_profile);

        Typeface typeface = Typeface.createFromAsset(_context.getAssets(), _context.getString(R.string.typeface_light));
        nameTextView.setTypeface(typeface);
        addressTextView.setTypeface(typeface);
        timeTextView.setTypeface(typeface);
    }


    @Override
    public void updateData(final User user) {
        nameTextView.setText(user.getFullName());

        addressTextView.setText(user.getAddress());

        timeTextView.setText(user.humanizeLastUpdate());

        // posted so the map view has been measured before its size is used
        mapImageView.post(new Runnable() {
            @Override
            public void run() {
                // The requested size is half the measured view, and scale=2 doubles it back. A
                // 600x300 view asks for size=300x150 and receives a 600x300 image. "%%7C" leaves
                // "%7C" in the URL, the encoded separator between marker options. Locale.US keeps the
                // decimal point whatever the device's language.
                new DownloadImageTask(mapImageView).execute(String.format(Locale.US, "http://maps.google.com/maps/api/staticmap?center=%f,%f&zoom=15&scale=2&size=%dx%d&sensor=false&markers=size:mid%%7Ccolor:blue%%7C%%7C%f,%f", user.getLatitude(), user.getLongitude(), mapImageView.getMeasuredWidth() / 2, mapImageView.getMeasuredHeight()/2, user.getLatitude(), user.getLongitude()));
            }
        });
        // Not posted, because the profile URL does not depend on the view's size.
        new DownloadImageTask(profileImageView).execute(String.format("%s/images/users/%s", _context.getString(R.string.base_url), user.getProfileImage()));

        // Casting the context requires this holder to be created with a MainActivity. The listener
        // is replaced on every bind, so it always refers to the current user.
        mapImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) _context).setFragmentChild(new PersonFragment(), user.getFullName());
            }
        });
    }
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView imageView;

        public DownloadImageTask(ImageView imageView) {
            this.imageView = imageView;
            // The latest task for a view owns it, so a recycled card shows only its new user's image.
            imageView.setTag(this);
        }

        protected Bitmap doInBackground(String... urls) {
            Bitmap bitmap = null;
            try (InputStream in = new URL(urls[0]).openStream()) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Runs off the main thread. Only the profile image is made circular; the map keeps its
            // rectangle. The target is told apart by its view id.
            if (this.imageView.getId() == R.id.person_card_profile) {
                bitmap = ImageHelper.getCircularBitmap(bitmap);
            }
            return bitmap;
        }

        /**
         * Runs on the main thread. A failed download sets a null bitmap; a task that a later bind
         * has replaced sets nothing.
         */
        protected void onPostExecute(Bitmap result) {
            if (imageView.getTag() == this) {
                imageView.setImageBitmap(result);
            }
        }
    }
}
