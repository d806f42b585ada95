/*
 * Configures Glide for the app. It lets FileRequest models load as InputStreams through
 * FileStreamLoader's factory and re-encodes GifDrawable resources with Glide's bitmap pool. It
 * then runs the base registration.
 */
package kr.co.lanleto.companity;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.bumptech.glide.integration.gifencoder.ReEncodingGifResourceEncoder;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.module.AppGlideModule;

import java.io.InputStream;

import kr.co.lanleto.companity.org.loader.FileRequest;
import kr.co.lanleto.companity.org.loader.FileStreamLoader;

public class AppImageModule extends AppGlideModule {
    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        registry.append(FileRequest.class, InputStream.class, new FileStreamLoader.LoaderFactory());
        registry.append(GifDrawable.class, new ReEncodingGifResourceEncoder(context, glide.getBitmapPool()));
        super.registerComponents(context, glide, registry);
    }

    @Override
    public boolean isManifestParsingEnabled() {
        // Returning false stops Glide from scanning the manifest for further modules.
        return false;
    }

}
