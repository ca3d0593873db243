/*
 * Imports a picked image as a downscaled PNG under the app's files directory, names it by a random
 * UUID, and serves it back to a WebView through a fixed https URL. importImage returns the ID that
 * url turns into a link. intercept maps such a link back through file, which rechecks the ID
 * format before touching the disk.
 */
package jp.dorterel.app.voice;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.UUID;

import jp.dorterel.app.io.AtomicFiles;

/**
 * キャラクター画像の取り込み・保存位置・WebView 向け配信をまとめる。
 */
public final class CharacterImages {
    /**
     * Host and path here must agree with the checks in intercept: the scheme is https, the host is
     * dorterel.character and the path is /i/<id>.png.
     */
    private static final String URL_PREFIX = "https://dorterel.character/i/";
    /**
     * Lowercase UUID text, as UUID.toString produces it. Anything else, including slashes or dots,
     * is rejected.
     */
    private static final String PATTERN =
            "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}";

    private CharacterImages() {
    }

    /** 画像 ID から WebView 用の URL を作る。不正な ID なら空文字。 */
    public static String url(String imageId) {
        return valid(imageId) ? URL_PREFIX + imageId + ".png" : "";
    }

    /** 画像 ID が UUID 形式かを検査し、パスへの混入を防ぐ。 */
    private static boolean valid(String imageId) {
        // matches must match the whole string, so a valid UUID with any extra characters around it
        // fails.
        return imageId != null && imageId.matches(PATTERN);
    }

    /** 保存済み画像ファイルを返す。存在しなければ例外。 */
    public static File file(Context context, String imageId) throws IOException {
        if (!valid(imageId)) throw new IOException("画像が見つかりません。選び直してください");
        // The ID has already passed valid, so the path stays inside character-images.
        File image = new File(context.getFilesDir(), "character-images/" + imageId + ".png");
        if (!image.isFile()) throw new IOException("画像が見つかりません。選び直してください");
        return image;
    }

    public static String importImage(Context context, Uri uri) throws IOException {
        Bitmap bitmap = ImageDecoder.decodeBitmap(ImageDecoder.createSource(context.getContentResolver(), uri),
                (decoder, info, source) -> {
                    int width = info.getSize().getWidth();
                    int height = info.getSize().getHeight();
                    // Limits the longer side to 768. A 3000x1500 image gets scale 0.256 and
                    // decodes to 768x384, while a smaller image keeps scale 1.
                    double scale = Math.min(1d, 768d / Math.max(width, height));
                    // Math.max(1, ...) keeps a very thin image from truncating to a zero width or
                    // height.
                    decoder.setTargetSize(Math.max(1, (int) (width * scale)), Math.max(1, (int) (height * scale)));
                    // Requests a software-backed bitmap rather than a hardware one.
                    decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
                });
        String imageId = UUID.randomUUID().toString();
        try {
            // If compress reports failure, the lambda throws, so importImage propagates an
            // IOException and returns no ID.
            AtomicFiles.write(new File(context.getFilesDir(), "character-images/" + imageId + ".png"), output -> {
                if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)) {
                    throw new IOException("画像を保存できません");
                }
            });
        } finally {
            // Done in finally so the decoded pixels are released on both success and failure.
            bitmap.recycle();
        }
        return imageId;
    }

    /** キャラクター画像用ホストへの要求だけを扱い、それ以外は null を返す。 */
    public static WebResourceResponse intercept(Context context, WebResourceRequest request) {
        Uri uri = request.getUrl();
        // Returning null leaves requests to other hosts to the WebView's normal loading.
        if (!"https".equals(uri.getScheme()) || !"dorterel.character".equals(uri.getHost())) {
            return null;
        }
        try {
            String path = uri.getPath();
            // This looser pattern only screens the shape of the path; file still applies the exact
            // UUID pattern to the extracted ID.
            if (!"GET".equals(request.getMethod()) || path == null || !path.matches("/i/[0-9a-f-]+\\.png")) {
                // Every rejection here, including a non-GET method, ends up as the 404 below.
                throw new IOException();
            }
            // substring(3, length - 4) strips "/i/" and ".png", so "/i/abc.png" yields "abc".
            File image = file(context, path.substring(3, path.length() - 4));
            // Each import writes under a fresh random ID, so a one-year immutable cache suits
            // these URLs.
            return new WebResourceResponse("image/png", null, 200, "OK",
                    Collections.singletonMap("Cache-Control", "private, max-age=31536000, immutable"),
                    new FileInputStream(image));
        } catch (IOException error) {
            // Bad paths and missing files get the same empty 404.
            return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found",
                    Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
        }
    }
}
