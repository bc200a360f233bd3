/*
 * Resolves public methods of a class by name through three Guava loading caches, each computing a
 * Method on the first request for a key and returning the same one afterwards. The key classes
 * compare by value, so a key built fresh for each lookup still hits an existing entry. Setter
 * lookup needs an exact parameter type, getter lookup tries a get prefix and then an is prefix,
 * and the methods cache takes any public method with the requested name.
 */
package app.reflect;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.beans.ConstructorProperties;
import java.lang.reflect.Method;

public final class ReflectionUtils {
	/**
	 * Key for the getters and methods caches; equals and hashCode use clazz and name, with two
	 * nulls counted as equal.
	 */
	public static final class CacheKey {
		final Class<?> clazz;
		final String name;

		@Override
		public final boolean equals(Object o) {
			if (o == this) {
				return true;
			}
			if (o instanceof CacheKey) {
				final CacheKey other = (CacheKey) o;
				if (!(this instanceof CacheKey))
					return false;
				if (this.clazz == null ? other.clazz != null : !this.clazz
						.equals(other.clazz))
					return false;
				if (this.name == null ? other.name != null : !this.name
						.equals(other.name))
					return false;
				return true;
			}
			return false;
		}

		@Override
		public final int hashCode() {
			int PRIME = 59;
			int result = 1;
			result = result * PRIME
					+ (this.clazz == null ? 0 : this.clazz.hashCode());
			result = result * PRIME
					+ (this.name == null ? 0 : this.name.hashCode());
			return result;
		}

		@Override
		public final String toString() {
			return "ReflectionUtils.CacheKey(clazz=" + this.clazz + ", name="
					+ this.name + ")";
		}

		@ConstructorProperties({ "clazz", "name" })
		public CacheKey(Class<?> clazz, String name) {
			this.clazz = clazz;
			this.name = name;
		}
	}

	/**
	 * Also carries the setter's parameter type, so same-named setters that take different types
	 * get separate entries.
	 */
	static final class SetterCacheKey {
		Class<?> clazz;
		String name;
		Class<?> fieldClazz;

		@Override
		public final boolean equals(Object o) {
			if (o == this) {
				return true;
			}
			if (o instanceof SetterCacheKey) {
				final SetterCacheKey other = (SetterCacheKey) o;
				if (!(this instanceof SetterCacheKey))
					return false;
				if (this.clazz == null ? other.clazz != null : !this.clazz
						.equals(other.clazz))
					return false;
				if (this.name == null ? other.name != null : !this.name
						.equals(other.name))
					return false;
				if (this.fieldClazz == null ? other.fieldClazz != null : !this.fieldClazz
						.equals(other.fieldClazz))
					return false;
				return true;
			}
			return false;
		}

		@Override
		public final int hashCode() {
			int PRIME = 59;
			int result = 1;
			result = result * PRIME
					+ (this.clazz == null ? 0 : this.clazz.hashCode());
			result = result * PRIME
					+ (this.name == null ? 0 : this.name.hashCode());
			result = result * PRIME
					+ (this.fieldClazz == null ? 0 : this.fieldClazz.hashCode());
			return result;
		}

		@Override
		public final String toString() {
			return "ReflectionUtils.SetterCacheKey(clazz=" + this.clazz + ", name="
					+ this.name + ", fieldClazz=" + this.fieldClazz +  ")";
		}
	}
	
	private final LoadingCache<SetterCacheKey, Method> setters = CacheBuilder.newBuilder().build(new CacheLoader<SetterCacheKey, Method>() {
		@Override
		public final Method load(SetterCacheKey key) throws Exception {
			String fieldName = key.name;
			// Upper-cases only the first character, so field count gives setCount; an empty name
			// makes substring throw and the load fail.
			String setter = "set" + fieldName.substring(0, 1).toUpperCase() + fieldName.substring(1);
			// getMethod searches public methods, inherited ones included, for an exact parameter
			// match; Guava does not cache a failed load, so a missing setter is looked up again on
			// each request.
			return key.clazz.getMethod(setter, key.fieldClazz);
		}
	});
	private final LoadingCache<CacheKey, Method> getters = CacheBuilder.newBuilder().build(new CacheLoader<CacheKey, Method>() {
		public final Method load(CacheKey key) throws Exception {
			final String fieldName = key.name;
			
			try {
				final String getter = "get" + fieldName.substring(0, 1).toUpperCase() + fieldName.substring(1);
				return key.clazz.getMethod(getter);
			} catch (Exception e) {
				try {
					// Reached only when the get form is missing, so for example active falls back
					// to isActive.
					final String isGetter = "is" + fieldName.substring(0, 1).toUpperCase() + fieldName.substring(1);
					return key.clazz.getMethod(isGetter);
				} catch (Exception ignored) {
					// neither getter exists; reported below
				}
			}
			throw new NoSuchMethodException("No such getter for field " + key.name);
		}
	});
	
	public final LoadingCache<CacheKey, Method> methods = CacheBuilder.newBuilder().build(new CacheLoader<CacheKey, Method>() {
		public final Method load(CacheKey key) throws Exception {
			// Matches by name alone and returns the first hit, so for an overloaded name the
			// cached Method is one of the overloads, chosen by the order getMethods gives.
			for (Method method : key.clazz.getMethods()) {
				if (method.getName().equals(key.name)) {
					return method;
				}
			}
			throw new NoSuchMethodException("No such method " + key.name);
		}
	});
}
