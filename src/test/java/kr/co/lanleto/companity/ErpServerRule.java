package kr.co.lanleto.companity;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import app.dataset2.PrefStore;
import stub.erp.ErpServer;

/** The stand-in server for each test: started, the ServerUrl and FileServiceUrl settings pointed at it, stopped after. */
public class ErpServerRule extends ExternalResource {
    public ErpServer server;

    @Override
    protected void before() throws Throwable {
        server = ErpServer.start();
        PrefStore prefs = new PrefStore(RuntimeEnvironment.getApplication());
        prefs.putString("ServerUrl", server.url());
        prefs.putString("FileServiceUrl", server.url());
    }

    @Override
    protected void after() {
        server.stop();
    }
}
