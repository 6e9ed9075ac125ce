/*
 * Loads classes from a named plugin's bundle and works on them by reflection: construction,
 * instance and static method calls, public field reads and nested-class lookup. Argument matching
 * differs by method: init needs an exact public constructor signature built from the arguments'
 * runtime types, call accepts a method whose parameters take the arguments after boxing
 * primitives, and staticCall checks only name and argument count.
 */
package com.ibm.ut.help.common.reflect;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class Reflect {

	private BundleClassLoader loader;
	private String id;

	public Reflect(String pluginID) {
		id = pluginID;
		loader = new BundleClassLoader(pluginID);
	}

	public Class getClass(String name) throws ClassNotFoundException {
		return Class.forName(name, true, loader);
	}

	/**
	 * Integer, Long and Double map to their primitive types so init can find constructors declared
	 * with int, long or double; other wrappers keep their own class, and a null argument throws
	 * NullPointerException.
	 */
	public static Class getClass(Object o) {
		if (o instanceof Integer) {
			return int.class;
		}
		if (o instanceof Long) {
			return long.class;
		}
		if (o instanceof Double) {
			return double.class;
		}
		return o.getClass();
	}

	public Object init(String clsName, Object... args) throws ClassNotFoundException, SecurityException,
			NoSuchMethodException, IllegalArgumentException, InstantiationException, IllegalAccessException,
			InvocationTargetException {
		Class cls = Class.forName(clsName, true, loader);
		Constructor[] conses = cls.getConstructors();
		Class[] argClasses = new Class[args.length];
		for (int a = 0; a < args.length; a++) {
			argClasses[a] = getClass(args[a]);
		}
		// getConstructor needs an exact match, so arguments ('x', 5) look for (String, int) and
		// will not find a constructor declared (String, Integer).
		Constructor cons = cls.getConstructor(argClasses);
		return cons.newInstance(args);
	}

	public static Object call(Object o, String method, Object... args) throws SecurityException, NoSuchMethodException,
			IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		Class cls = o.getClass();
		List<Method> accepts = new ArrayList<Method>();
		Method[] methods = cls.getMethods();
		// getMethods includes inherited public methods in no fixed order, so when several
		// overloads accept the same arguments the first one met is invoked.
		for (int m = 0; m < methods.length; m++) {
			if (methods[m].getName().equals(method)) {
				if (argsMatch(methods[m].getParameterTypes(), args)) {
					return methods[m].invoke(o, args);
				}
			}
		}
		throw new NoSuchMethodException(method);
	}

	/**
	 * @param mArgs The method's argument list
	 * @param cArgs The client's argument list
	 * 
	 */
	private static boolean argsMatch(Class<?>[] mArgs, Object[] cArgs) {
		if (mArgs.length != cArgs.length) {
			return false;
		}
		for (int a = 0; a < mArgs.length; a++) {
			// Primitive parameters are boxed so a wrapper argument can pass isInstance; char, byte
			// and short are not boxed by primitiveToObject, and isInstance on a primitive class is
			// always false, so such parameters never match. A null argument also never matches.
			if (mArgs[a].isPrimitive()) {
				mArgs[a] = primitiveToObject(mArgs[a]);
			}
			if (!mArgs[a].isInstance(cArgs[a])) {
				return false;
			}
		}
		return true;
	}

	/**
	 * <p>
	 * Converts a primitive type to its purpose-built object.
	 * 
	 * @param p The primitive Class to convert
	 * @return The equivalent Class of the class that an object of the corresponding primitive type
	 */
	public static Class<?> primitiveToObject(Class<?> p) {
		if (p == int.class) {
			return Integer.class;
		}
		if (p == boolean.class) {
			return Boolean.class;
		}
		if (p == long.class) {
			return Long.class;
		}
		if (p == float.class) {
			return Float.class;
		}
		if (p == double.class) {
			return Double.class;
		}
		return p;
	}

	public static Object staticCall(Class cls, String method, Object... args) throws NoSuchMethodException,
			IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		Method[] methods = cls.getMethods();
		for (int m = 0; m < methods.length; m++) {
			// Only name and parameter count are compared; if the argument types do not fit, invoke
			// throws IllegalArgumentException.
			if (methods[m].getName().equals(method) && methods[m].getParameterTypes().length == args.length) {
				return methods[m].invoke(null, args);
			}
		}
		throw new NoSuchMethodException(method);
	}

	public Object staticCall(String clsName, String method, Object... args) throws NoSuchMethodException,
			IllegalArgumentException, IllegalAccessException, InvocationTargetException, ClassNotFoundException {
		Class cls = getClass(clsName);
		Method[] methods = cls.getMethods();
		for (int m = 0; m < methods.length; m++) {
			if (methods[m].getName().equals(method) && methods[m].getParameterTypes().length == args.length) {
				return methods[m].invoke(null, args);
			}
		}
		throw new NoSuchMethodException(method);
	}

	public static Object getField(Object obj, String field) throws IllegalArgumentException, IllegalAccessException {
		Field[] fields = obj.getClass().getFields();
		for (int f = 0; f < fields.length; f++) {
			if (fields[f].getName().equals(field)) {
				return fields[f].get(obj);
			}
		}
		// A field that is absent and one whose value is null both give null.
		return null;
	}

	public static Object getStaticField(Class cls, String field) throws IllegalArgumentException,
			IllegalAccessException {
		Field[] fields = cls.getFields();
		for (int f = 0; f < fields.length; f++) {
			if (fields[f].getName().equals(field)) {
				return fields[f].get(null);
			}
		}
		return null;
	}

	public static Class getNestedClass(Class cls, String simpleName) {
		// getDeclaredClasses sees classes declared directly in cls with any access, not inherited
		// ones.
		Class[] cs = cls.getDeclaredClasses();
		for (int c = 0; c < cs.length; c++) {
			if (cs[c].getSimpleName().equals(simpleName)) {
				return cs[c];
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return id;
	}

}
