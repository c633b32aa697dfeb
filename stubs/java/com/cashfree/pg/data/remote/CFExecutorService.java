// Stand-in for the payment SDK's request executor: runs its GET requests off the main thread.
package com.cashfree.pg.data.remote;

import com.cashfree.pg.data.remote.api.APIErrorListener;
import com.cashfree.pg.data.remote.api.APISuccessListener;
import com.cashfree.pg.data.remote.rest.CFRestImpl;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.lannonia.net.ApiRequestTask;

public class CFExecutorService {
    public final CFRestImpl lannoNiaImpl = new CFRestImpl();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public void get(String url, APISuccessListener successListener, APIErrorListener errorListener) {
        executor.execute(new ApiRequestTask(this, url, successListener, errorListener));
    }
}
