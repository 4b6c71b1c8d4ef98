/*
 * Turns a picture chosen for a reading (camera file or gallery content Uri) into the "photo"
 * field the server takes: decoded scaled down so that its longest side stays near 1600 px,
 * re-compressed as JPEG and Base64-encoded on one line. An unreadable picture and one still too
 * heavy after compression are refused with their own messages. preview() decodes the encoded
 * text back into a small thumbnail.
 */
package fr.ixtedor.consos;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/** Photo jointe à un relevé : réduction, JPEG, Base64. */
final class Photo {
    private Photo() {}

    static final int MAX_SIDE = 1600;
    static final int MAX_BYTES = 2 * 1024 * 1024;

    /** Lit l'image, la réduit et la renvoie en JPEG Base64 (sans retour à la ligne). */
    static String encode(Context c, Uri uri) throws Exception {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        try (InputStream in = c.getContentResolver().openInputStream(uri)) { BitmapFactory.decodeStream(in, null, o); }
        // Puissance de 2 qui ramène le plus grand côté sous MAX_SIDE.
        int sample = 1;
        while (Math.max(o.outWidth, o.outHeight) / sample > MAX_SIDE) sample *= 2;
        o = new BitmapFactory.Options();
        o.inSampleSize = sample;
        Bitmap b;
        try (InputStream in = c.getContentResolver().openInputStream(uri)) { b = BitmapFactory.decodeStream(in, null, o); }
        if (b == null) throw new Exception(S.t(R.string.s_image_illisible));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 80, out);
        b.recycle();
        if (out.size() > MAX_BYTES) throw new Exception(S.t(R.string.s_photo_trop_lourde));
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /** Vignette dont le plus grand côté fait px ; null si le texte ne se décode pas. */
    static Bitmap preview(String encoded, int px) {
        byte[] data = Base64.decode(encoded, Base64.NO_WRAP);
        Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (b == null) return null;
        int max = Math.max(b.getWidth(), b.getHeight());
        return Bitmap.createScaledBitmap(b, Math.max(1, b.getWidth() * px / max), Math.max(1, b.getHeight() * px / max), true);
    }
}
