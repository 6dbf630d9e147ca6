/*
 * Fills a collection property directly on the target. initializeCollection invokes the no-argument
 * init method, and each addElement invokes the one-argument add method with the element.
 * allElementsAdded does nothing because each element is already on the target. Access failures are
 * wrapped in RuntimeException.
 */
package com.zenvavio.transformer.externalobjects.plugins;

import com.zenvavio.transformer.util.ReflectionUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class CollectionSetterFromElementsByMethod
		implements CollectionSetter {

	private Method _initMethod;
	private Method _addMethod;

	public CollectionSetterFromElementsByMethod (Method initMethod, Method addMethod) {
		_initMethod = initMethod;
		_addMethod = addMethod;
	}

	public ElementAdder initializeCollection(Object target) {
		try {
			_initMethod.invoke(target);
		}
		catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
		catch (InvocationTargetException e) {
			// An exception thrown by the invoked method is rethrown through ReflectionUtils; the
			// IllegalStateException after it is reached only if that call returns normally.
			ReflectionUtils.rethrowInvocationTargetException(e);
			throw new IllegalStateException("rethrowInvocationTargetException failed");
		}
		return new DirectElementAdder(target);
	}

	class DirectElementAdder implements ElementAdder {
		private Object _target;

		DirectElementAdder(Object target) {
			_target = target;
		}

		public void addElement(Object element) {
			try {
				_addMethod.invoke(_target, element);
			}
			catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
			catch (InvocationTargetException e) {
				ReflectionUtils.rethrowInvocationTargetException(e);
				throw new IllegalStateException("rethrowInvocationTargetException failed");
			}
		}

		public void allElementsAdded() {}
	}


}
