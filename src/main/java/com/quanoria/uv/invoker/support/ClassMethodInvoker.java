/*
 * Dispatches calls by name to Invoker objects that subclasses register through addInvoker, without
 * using reflection. Each call is wrapped in a Runnable that runs on the executor, or inline on the
 * caller's thread when there is none. The name is therefore looked up only when the task runs, and
 * an unknown name reports an exception to the callback instead of throwing.
 */
package com.quanoria.uv.invoker.support;

import com.quanoria.uv.invoker.IMethodInvoker;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

public class ClassMethodInvoker implements IMethodInvoker {
    private final Executor executor;
    private final Map<String, Invoker> invokers;

    public ClassMethodInvoker(final Executor executor) {
        super();

        this.executor = executor;
        this.invokers = new HashMap<String, Invoker>(8);
    }

    /**
     * Registering the same name twice replaces the earlier Invoker.
     */
    protected final void addInvoker(final String method, final Invoker invoker) {
        this.invokers.put(method, invoker);
    }

    @Override
    public void invoke(final Object object, final String method, final ICallback callback, final Object... arguments) {
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Invoker invoker = invokers.get(method);
                if (invoker == null) {
                    if (callback != null) {
                        callback.onException(new Exception("The method doesn't exist!"));
                    }
                    return;
                }

                try {
                    final Object result = invoker.invoke(object, arguments);
                    if (callback != null) {
                        callback.onResult(result);
                    }
                } catch (Exception e) {
                    if (callback != null) {
                        callback.onException(e);
                    }
                }
            }
        };
        if (executor == null) {
            runnable.run();
        } else {
            executor.execute(runnable);
        }
    }

    /**
     * The base Invoker does nothing and returns null; subclasses override invoke, and anything it
     * throws is passed to onException.
     */
    protected class Invoker {
        public Invoker() {
        }

        public Object invoke(final Object object, final Object[] arguments) throws Exception {
            return null;
        }   
    } 
}
