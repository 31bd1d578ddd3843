/*
 * Finds and calls public methods by name through reflection on every call, on the executor if one
 * is set and otherwise inline on the caller's thread. The name is first rewritten so that each '|'
 * becomes '_'. Every public method with that name that is not declared by Object is then
 * collected. A single match is called directly, and several are narrowed by argument count and
 * type. The callback receives the result, or any exception thrown while resolving or calling,
 * including the one a null target causes; the suffix appears only in the not-found message.
 */
package com.quanoria.uv.invoker.support;

import com.quanoria.uv.invoker.IMethodInvoker;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public final class MethodInvoker implements IMethodInvoker {
	private final Executor executor;
	private final Map<Class, Class> primitiveWrappers;
	private final String suffix;
	
	public MethodInvoker() {
		// Default setup has no executor, so calls run synchronously, and uses ".client()" as the
		// suffix shown in error messages.
		this(null, ".client()");
	}

    public MethodInvoker(final String suffix) {
        this(null, suffix);
    }
	
	public MethodInvoker(final Executor executor, final String suffix) {
		super();
		
		this.suffix = suffix;
		this.executor = executor;
		this.primitiveWrappers = this.createBoxingMap();
	}

	@Override
	public void invoke(
		final Object object,
		final String methodName,
		final ICallback callback,
		final Object... arguments
	)
	{
		// A null methodName throws here, on the caller's thread, before any task is created.
		final String method = methodName.indexOf('|') < 0
			? methodName 
			: methodName.replace('|', '_');         
		final Runnable runnable = new Runnable() {
			@Override
			public void run() {
				try {	
					final List<Method> methods = findMethods(object.getClass().getMethods(), method);
					switch (methods.size()) {
					case 0:
						final String name = object.getClass().getSimpleName();
						throw new NoSuchMethodException(
							"Method '" + methodName + "' is not found in the " + name + suffix + " class. " +
							"Please define method '" + method + "' in the " + name + suffix + " class that " +							
							"accepts parameters " + Arrays.toString(arguments)
						);
					case 1:
						final Method m = methods.get(0);
						final Class[] p = m.getParameterTypes();
						// A lone Object[] parameter receives the whole argument array as one
						// value; for example, handle(Object[] args) called with (1, "a") gets a
						// two-element array. Otherwise the arguments are spread across the
						// parameters.
						final Object result = p.length == 1 && p[0] == Object[].class
							? m.invoke(object, new Object[] { arguments })
							: m.invoke(object, arguments)
						;
						if (callback != null) {
							callback.onResult(result);
						}
						break;
					default:
						Method matched = null;
						for (final Method candidate : methods) {
							final Class[] parameterTypes = candidate.getParameterTypes();
							if (parameterTypes.length != arguments.length) {
								continue;
							}
							
							boolean compatible = true;
							for (int i = 0; i < arguments.length; ++i) {
								final Object argument = arguments[i];
								// Null arguments match any parameter type. Primitive parameters
								// are compared through boxedType, so an Integer 5 is accepted for
								// a long parameter because Number is assignable from Integer.
								if (argument != null && !boxedType(parameterTypes[i]).isAssignableFrom(argument.getClass())) {
									compatible = false;
									break;
								}
							}
							
							if (compatible) {
								// The first compatible overload wins, and getMethods returns
								// methods in no particular order.
								matched = candidate;
								break;
							}
						}
						
						if (matched == null) {
							throw new NoSuchMethodException(
								"Method '" + method + "' has different signature in the " + object.getClass()
							);
						}
						
						final Object matchedResult = matched.invoke(object, arguments);
						if (callback != null) {
							callback.onResult(matchedResult);
						}
						break;
					}
				} catch (Exception e) {
					if (callback != null) {
						callback.onException(e);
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
	
	// internals
	
	private Class boxedType(final Class c) {
		final Class wrapper = this.primitiveWrappers.get(c);
		return wrapper == null ? c : wrapper; 
	}
	
	private Map<Class, Class> createBoxingMap() {
		final Map<Class, Class> map = new HashMap<Class, Class>(32);
		map.put(Boolean.TYPE, Boolean.class);
		map.put(Character.TYPE, Character.class);
		map.put(Byte.TYPE, Number.class);
		map.put(Short.TYPE, Number.class);
		map.put(Integer.TYPE, Number.class);
		map.put(Long.TYPE, Number.class);
		map.put(Float.TYPE, Number.class);
		map.put(Double.TYPE, Number.class);
		
		return map;
	}
	
	private static List<Method> findMethods(final Method[] methods, final String name) {
		final List<Method> found = new ArrayList<Method>(methods.length);
		for (final Method method : methods) {
			if (name.equals(method.getName()) && method.getDeclaringClass() != Object.class) {
				found.add(method);
			}
		}
		return found;
	}
}
