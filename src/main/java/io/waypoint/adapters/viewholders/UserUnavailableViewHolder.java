/*
 * Fills a card for a user who has no location: the name, a fixed unavailable message and a profile
 * picture fetched in the background. The constructor looks up the card's views and applies one
 * typeface to them. updateData fills the texts and starts a DownloadImageTask, which downloads and
 * decodes off the main thread and sets the image only if it is still that view's latest task.
 */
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

import io.waypoint.R;
import io.waypoint.helpers.ImageHelper;
import io.waypoint.models.User;

import java.io.InputStream;
import java.net.URL;

public class UserUnavailableViewHolder  extends RecyclerView.ViewHolder implements IUserViewHolder {
    private Context _context;

    public TextView nameTextView;
    public TextView addressTextView;
    public ImageView profileImageView;

    public UserUnavailableViewHolder(Context context, View view) {
        super(view);

        _context = context;

        nameTextView = view.findViewById(R.id.person_card_unavailable_name);
        addressTextView = view.findViewById(R.id.person_card_unavailable_address);
        profileImageView = view.findViewById(R.id.person_card_unavailable_profile);

        // The typeface is built once per holder, when the card is created, not on each bind, and
        // both text views share it.
        Typeface typeface = Typeface.createFromAsset(_context.getAssets(), _context.getString(R.string.typeface_light));
        nameTextView.setTypeface(typeface);
        addressTextView.setTypeface(typeface);
    }


    @Override
    public void updateData(User user) {
        nameTextView.setText(user.getFullName());
        addressTextView.setText(_context.getString(R.string.address_unavailable_message));

        // The URL is the base_url string, then /images/users/, then the profile image name, so a
        // name a.png gives <base_url>/images/users/a.png.
        new DownloadImageTask(profileImageView).execute(String.format("%s/images/users/%s", _context.getString(R.string.base_url), user.getProfileImage()));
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
            // try-with-resources closes the stream. Any failure, from a malformed URL to a read
            // error, is printed and leaves bitmap null.
            try (InputStream in = new URL(urls[0]).openStream()) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Whatever ImageHelper returns is handed to onPostExecute on the main thread.
            return ImageHelper.getCircularBitmap(bitmap);
        }

        /**
         * Runs on the main thread, so the view can be updated here, unless a later bind has
         * replaced this task.
         */
        protected void onPostExecute(Bitmap result) {
            if (imageView.getTag() == this) {
                imageView.setImageBitmap(result);
            }
        }
    }
}
