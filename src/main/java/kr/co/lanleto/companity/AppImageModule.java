package kr.co.lanleto.companity;

import android.content.Context;

import c.a.a.t.a_2;

import java.io.InputStream;

import kr.co.lanleto.companity.org.loader.FileRequest;
import kr.co.lanleto.companity.org.loader.FileStreamLoader;
import kr.co.lanleto.companity.org.loader.GlideUrlLoader;

public class AppImageModule extends a_2 {
    @Override
    public void a(Context context, c.a.a.e_2 glide, c.a.a.k registry) {
        // FileRequest models are loaded as InputStreams through FileStreamLoader's factory.
        registry.a(FileRequest.class, InputStream.class, new FileStreamLoader.LoaderFactory());
        registry.b(c.a.a.r.q.g.c_2.class, new GlideUrlLoader(context, glide.c()));
        super.a(context, glide, registry);
    }

    @Override
    public boolean a() {
        return false;
    }

}
