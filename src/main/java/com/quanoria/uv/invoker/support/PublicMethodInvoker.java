/*
 * Calls methods of a fixed class by name through a table built once in the constructor, so no scan
 * is needed at call time. Calls run on the executor if one is given, otherwise inline, and report
 * their result or exception to the callback.
 */
package com.quanoria.uv.invoker.support;

import com.quanoria.uv.annotation.PrivateMethod;
import com.quanoria.uv.invoker.IMethodInvoker;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

public final class PublicMethodInvoker implements IMethodInvoker {
	private final Executor executor;
	private final Map<String, MethodWrapper> methods;
	
	public PublicMethodInvoker(final Class clazz) {
		this(null, clazz);
	}
	
	public PublicMethodInvoker(final Executor executor, final Class clazz) {
		super();
		
		this.executor = executor;
		this.methods = new HashMap<String, MethodWrapper>(16);
		
		// Methods marked PrivateMethod and methods declared by Object are left out. Overloads
		// share one key, so only the last one visited stays, and getMethods returns methods in no
		// particular order.
		for (final Method method : clazz.getMethods()) {
			if (method.getAnnotation(PrivateMethod.class) == null && method.getDeclaringClass() != Object.class) {
				this.methods.put(method.getName(), new MethodWrapper(method));
			}
		}
	}
	
	@Override
	public void invoke(final Object object, final String method, final ICallback callback, final Object... arguments) {
		final Runnable runnable = new Runnable() {
			@Override
			public void run() {
				final MethodWrapper wrapper = methods.get(method);
				if (wrapper == null) {
				    final String name = object.getClass().getSimpleName();
					final NoSuchMethodException e = new NoSuchMethodException(
						"Method '" + method + "' is not found in the " + name + " class. " +
						"Please define method '" + method + "' in the " + name + " class that " +							
						"accepts parameters " + Arrays.toString(arguments)
					);				    
					if (callback != null) {
						callback.onException(e);
					}
				} else {
					try {
						// Method.invoke wraps an exception thrown by the target in
						// InvocationTargetException. It rejects an object that is not an instance
						// of the declaring class with IllegalArgumentException. Both exceptions
						// reach onException.
						final Object result = wrapper.call(object, arguments);
						if (callback != null) {
							callback.onResult(result);
						}
					} catch (Exception e) {
						if (callback != null) {
							callback.onException(e);
						}
					}
				}
			}
		};
		if (this.executor == null) {
			runnable.run();
		} else {
			this.executor.execute(runnable);
		}
	}
	
	private final class MethodWrapper {
		private final Method method;
		
		public MethodWrapper(final Method method) {
			this.method = method;
		}
		
		public Object call(final Object object, final Object... arguments) throws Exception {
			return this.method.invoke(object, arguments);
		}
	}
}
