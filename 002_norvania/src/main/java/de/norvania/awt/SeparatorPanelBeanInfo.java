/*
 * Describes SeparatorPanel to the JavaBeans Introspector: which properties, methods and event sets
 * it exposes, which class customizes it, and that its superclass's BeanInfo should be merged in.
 * Each descriptor method resolves its accessor through getBeanClass, tries an exact getMethod
 * lookup first, falls back to findMethod's name-and-arity search, and then builds the descriptor,
 * with a second, simpler constructor as a last resort. The three static Class fields are filled on
 * first use by whichever method needs them, and all later calls share them. Failures go to
 * handleException, whose body is empty, so a descriptor whose fallback also fails comes back as
 * null.
 */
package de.norvania.awt;

import java.beans.BeanDescriptor;
import java.beans.EventSetDescriptor;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.MethodDescriptor;
import java.beans.ParameterDescriptor;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;

/**
 * Extends SimpleBeanInfo, so inherited methods such as getIcon keep their defaults, while the
 * descriptor methods below replace automatic analysis with explicit lists.
 */
public class SeparatorPanelBeanInfo extends java.beans.SimpleBeanInfo {
// Lazily resolved classes of the bean, its properties and its customizer.
static Class seperatorPanelClass;
/**
 * Holds SeparatorPanelProperties once loaded; it is the parameter type of setProperties, looked up
 * by both propertiesPropertyDescriptor and the setProperties method descriptor.
 */
static Class seperatorPanelPropertiesClass;
/**
 * Holds the customizer class; only getBeanDescriptor loads and reads it.
 */
static Class seperatorPanelPropertiesEditorClass;
public SeparatorPanelBeanInfo() {
	super();
}
/**
 * Returns the first public method, inherited ones included, whose name and parameter count match,
 * ignoring parameter types. With overloads of the same arity, the one chosen depends on
 * getMethods' order, which is unspecified. For example, findMethod(getBeanClass(), "setMargine",
 * 1) accepts setMargine(int) or any other one-argument setMargine.
 */
public static java.lang.reflect.Method findMethod(Class aClass, String methodName, int parmCount) {
	// Locates the specified method accepting the specified parameter count.
	// It can return null.
	try {
		java.lang.reflect.Method methods[] = aClass.getMethods(), method = null;
		for (int i = 0; i < methods.length; i++) {
			method = methods[i];
			if (method.getParameterTypes().length == parmCount) {
				if (method.getName().equals(methodName)) return method;
			};
		};
		return null;
	}
	catch (Throwable exception) {
		return null;
	}
}
/**
 * @return java.beans.BeanInfo[]
 */
public java.beans.BeanInfo[] getAdditionalBeanInfo() {
	// Returns the superclass's BeanInfo so the Introspector adds what SeparatorPanel inherits to
	// the descriptors listed here; null adds nothing.
	java.beans.BeanInfo superBeanInfo = null;
	Class superClass = null;
	try {
		// If getBeanDescriptor returned null because a class failed to load, this line throws
		// NullPointerException and the method returns null.
		superClass = this.getBeanDescriptor().getBeanClass().getSuperclass();
	} catch (Throwable exception) {
		return null;
	}
	try {
		superBeanInfo = Introspector.getBeanInfo(superClass);
	} catch (IntrospectionException e) {}
	if (superBeanInfo != null) {
		java.beans.BeanInfo ret[] = { superBeanInfo };
		return ret;
	};
	return null;
}
/**
 * @return java.lang.Class
 */
public static Class getBeanClass() {
	// Loads SeparatorPanel by name once and caches it in the shared field. A
	// ClassNotFoundException becomes NoClassDefFoundError, an Error that the descriptor methods'
	// catch (Throwable) blocks still intercept.
	Class c = seperatorPanelClass;
	if (c == null) {
		try {
			c = Class.forName("de.norvania.awt.SeparatorPanel");
		} catch (ClassNotFoundException ex) {
			throw new NoClassDefFoundError(ex.getMessage());
		};
		seperatorPanelClass = c;
	};
	return c;
}
/**
 * @return java.lang.String
 */
public static String getBeanClassName() {
	return "de.norvania.awt.SeparatorPanel";
}
/**
 * @return java.beans.BeanDescriptor
 */
public BeanDescriptor getBeanDescriptor() {
	BeanDescriptor aDescriptor = null;	
	try {
		// Repeats getBeanClass's lazy load inline and writes the same cache field, so whichever
		// runs first fills it for the other.
		Class beanClass = seperatorPanelClass;
		if (beanClass == null) {
		try {
			beanClass = Class.forName("de.norvania.awt.SeparatorPanel");
		} catch (ClassNotFoundException ex) {
			throw new NoClassDefFoundError(ex.getMessage());
		};
		seperatorPanelClass = beanClass;
		};
		// Loads the customizer class the same way; if either class is missing, the Error is caught
		// below and the method returns null.
		Class beanCustomizerClass = seperatorPanelPropertiesEditorClass;
		if (beanCustomizerClass == null) {
		try {
			beanCustomizerClass = Class.forName("de.norvania.awt.SeparatorPanelPropertiesEditor");
		} catch (ClassNotFoundException ex) {
			throw new NoClassDefFoundError(ex.getMessage());
		};
		seperatorPanelPropertiesEditorClass = beanCustomizerClass;
		};
		// The two-argument BeanDescriptor names the customizer class a builder tool can open for
		// this bean.
		aDescriptor = new BeanDescriptor(beanClass,beanCustomizerClass);
	} catch (Throwable exception) {
	}
	return aDescriptor;
}
/**
 * @return java.beans.EventSetDescriptor[]
 */
public java.beans.EventSetDescriptor[] getEventSetDescriptors() {
	try {	
		// An empty array, unlike null, tells the Introspector the bean has no event sets, so it
		// does not search for listener methods.
		EventSetDescriptor aDescriptorList[] = {
		};
		return aDescriptorList;
	} catch (Throwable exception) {
		handleException(exception);
	}
	return null;
}
/**
 * Describes the no-argument getMargine method. Every method descriptor below uses the same steps:
 * exact lookup, then findMethod, then MethodDescriptor with an explicit parameter array, then the
 * one-argument MethodDescriptor constructor.
 */
public MethodDescriptor getMargineMethodDescriptor() {
	MethodDescriptor aDescriptor = null;	
	
	try {
		Method aMethod = null;
		try {
			Class aParameterTypes[] = {};
			// The exact lookup throws NoSuchMethodException when getMargine() is absent, which
			// sends control to findMethod.
			aMethod = getBeanClass().getMethod("getMargine",aParameterTypes);
		} catch (Throwable exception) {
			handleException(exception);
			// Searches by name with zero parameters and may leave aMethod null.
			aMethod = findMethod(getBeanClass(),"getMargine",0);
		};
		
		try {
			ParameterDescriptor aParameterDescriptors[] = {
			};
			aDescriptor = new MethodDescriptor(aMethod,aParameterDescriptors);
		} catch (Throwable exception) {
			handleException(exception);
			// If aMethod is null, both constructors throw, since each reads the method's name. The
			// outer catch swallows that, and null becomes this method's slot in
			// getMethodDescriptors' array.
			aDescriptor = new MethodDescriptor(aMethod);
		};
	} catch (Throwable exception) {
		handleException(exception);
	}	
	return aDescriptor;
}
/**
 * @return java.beans.MethodDescriptor[]
 */
public java.beans.MethodDescriptor[] getMethodDescriptors() {
	try {
		// Provides eleven descriptors that the Introspector reports for SeparatorPanel itself, in
		// this order; the superclass's methods come through getAdditionalBeanInfo.
		MethodDescriptor aDescriptorList[] = {
			this.getMargineMethodDescriptor(),
			this.getOrientationMethodDescriptor(),
			this.getPrefferedHeigthMethodDescriptor(),
			this.getPrefferedWidthMethodDescriptor(),
			this.getPropertiesMethodDescriptor(),
			this.preferredSizeMethodDescriptor(),
			this.setMargine_intMethodDescriptor(),
			this.setOrientation_intMethodDescriptor(),
			this.setPreferredHeigth_intMethodDescriptor(),
			this.setPreferredWidth_intMethodDescriptor(),
			this.setProperties_netzerotoasteradminawtSeparatorPanelPropertiesMethodDescriptor()
		};
		return aDescriptorList;
	} catch (Throwable exception) {
		// Returning null here lets the Introspector fall back to automatic analysis of the bean's
		// methods.
		handleException(exception);
	};
	return null;
}
/**
 * Describes the no-argument getOrientation method, using the same lookup and fallback steps as
 * getMargineMethodDescriptor.
 */
public MethodDescriptor getOrientationMethodDescriptor() {
	MethodDescriptor aDescriptor = null;	
	
	try {
		Method aMethod = null;
		try {
			Class aParameterTypes[] = {};
			aMethod = getBeanClass().getMethod("getOrientation",aParameterTypes);
		} catch (Throwable exception) {
			handleException(exception);
			aMethod = findMethod(getBeanClass(),"getOrientation",0);
		};
		
		try {
			ParameterDescriptor aParameterDescriptors[] = {
			};
			aDescriptor = new MethodDescriptor(aMethod,aParameterDescriptors);
		} catch (Throwable exception) {
			handleException(exception);
			aDescriptor = new MethodDescriptor(aMethod);
		};
	} catch (Throwable exception) {
		handleException(exception);
	}	
	return aDescriptor;
}
/**
 * Describes the no-argument getPrefferedHeigth, using the same steps as
 * getMargineMethodDescriptor.
 */
public MethodDescriptor getPrefferedHeigthMethodDescriptor() {
	MethodDescriptor aDescriptor = null;	
	
	try {
		Method aMethod = null;
		try {
			Class aParameterTypes[] = {};
			aMethod = getBeanClass().getMethod("getPrefferedHeigth",aParameterTypes);
		} catch (Throwable exception) {
			handleException(exception);
			aMethod = findMethod(getBeanClass(),"getPrefferedHeigth",0);
		};
		
		try {
			ParameterDescriptor aParameterDescriptors[] = {
			};
			aDescriptor = new MethodDescriptor(aMethod,aParameterDescriptors);
		} catch (Throwable exception) {
			handleException(exception);
			aDescriptor = new MethodDescriptor(aMethod);
		};
	} catch (Throwable exception) {
		handleException(exception);
	}	
	return aDescriptor;
}
/**
 * Describes the no-argument getPrefferedWidth, using the same steps as getMargineMethodDescriptor.
 */
public MethodDescriptor getPrefferedWidthMethodDescriptor() {
	MethodDescriptor aDescriptor = null;	
	
	try {
		Method aMethod = null;
		try {
			Class aParameterTypes[] = {};
			aMethod = getBeanClass().getMethod("getPrefferedWidth",aParameterTypes);
		} catch (Throwable exception) {
			handleException(exception);
			aMethod = findMethod(getBeanClass(),"getPrefferedWidth",0);
		};
		
		try {
			ParameterDescriptor aParameterDescriptors[] = {
			};
			aDescriptor = new MethodDescriptor(aMethod,aParameterDescriptors);
		} catch (Throwable exception) {
			handleException(exception);
			aDescriptor = new MethodDescriptor(aMethod);
		};
	} catch (Throwable exception) {
		handleException(exception);
	}	
	return aDescriptor;
}
/**
 * Describes getProperties, the same read method that propertiesPropertyDescriptor resolves.
 */
public MethodDescriptor getPropertiesMethodDescriptor() {
	MethodDescriptor aDescriptor = null;	
	
	try {
		Method aMethod = null;
		try {
			Class aParameterTypes[] = {};
			aMethod = getBeanClass().getMethod("getProperties",aParameterTypes);
		} catch (Throwable exception) {
			handleException(exception);
			aMethod = findMethod(getBeanClass(),"getProperties",0);
		};
		
		try {
			ParameterDescriptor aParameterDescriptors[] = {
			};
			aDescriptor = new MethodDescriptor(aMethod,aParameterDescriptors);
		} catch (Throwable exception) {
			handleException(exception);
			aDescriptor = new MethodDescriptor(aMethod);
		};
	} catch (Throwable exception) {
		handleException(exception);
	}	
	return aDescriptor;
}
/**
 * @return java.beans.PropertyDescriptor[]
 */
public java.beans.PropertyDescriptor[] getPropertyDescriptors() {
	try {
		// Lists seven properties. preferredHeigth/preferredWidth and
		// prefferedHeigth/prefferedWidth are distinct names: the first pair is write-only and the
		// second read-only. With a non-null array, the Introspector reports exactly these
		// properties for the bean class.
		PropertyDescriptor aDescriptorList[] = {
			this.marginePropertyDescriptor(),
			this.orientationPropertyDescriptor(),
			this.preferredHeigthPropertyDescriptor(),
			this.preferredWidthPropertyDescriptor(),
			this.prefferedHeigthPropertyDescriptor(),
			this.prefferedWidthPropertyDescriptor(),
			this.propertiesPropertyDescriptor()
		};
		return aDescriptorList;
	} catch (Throwable exception) {
		handleException(exception);
	};
	return null;
}
/**
 * @param exception java.lang.Throwable
 */
private void handleException(Throwable exception) {
}
/**
 * Builds the read-write margine property from getMargine and setMargine(int); orientation and
 * properties are built the same way.
 */
public PropertyDescriptor marginePropertyDescriptor() {
	PropertyDescriptor aDescriptor = null;	
	
	try {	
		try {
			Class aGetMethodParameterTypes[] = {};
			Method aGetMethod = null;
			try {
				aGetMethod = getBeanClass().getMethod("getMargine",aGetMethodParameterTypes);
			} catch (Throwable exception) {
				handleException(exception);
				aGetMethod = findMethod(getBeanClass(),"getMargine",0);
			};
			
			Method aSetMethod = null;
			try {
				// The exact lookup succeeds only if the setter's declared parameter is int;
				// otherwise findMethod takes any one-argument setMargine.
				Class aSetMethodParameterTypes[] = {int.class};
				aSetMethod = getBeanClass().getMethod("setMargine",aSetMethodParameterTypes);
			} catch (Throwable exception) {
				handleException(exception);
				aSetMethod = findMethod(getBeanClass(),"setMargine",1);
			};	
			// This constructor throws IntrospectionException if the setter's parameter type
			// differs from the getter's return type, which moves control to the by-name fallback.
			aDescriptor = new PropertyDescriptor("margine", aGetMethod, aSetMethod);
		} catch (Throwable exception) {
			handleException(exception);
			// The class-based constructor needs both a getMargine or isMargine reader and a
			// setMargine writer. If either is missing it throws, the outer catch swallows that,
			// and null is returned.
			aDescriptor = new PropertyDescriptor("margine", getBeanClass());
		};
	} catch (Throwable exception) {
		handleException(exception);
	};
	return aDescriptor;
}
/**
 * Builds orientation in the same way as marginePropertyDescriptor, from getOrientation and
 * setOrientation(int).
 */
public PropertyDescriptor orientationPropertyDescriptor() {
	PropertyDescriptor aDescriptor = null;	
	
	try {	
		try {
			Class aGetMethodParameterTypes[] = {};
			Method aGetMethod = null;
			try {
				aGetMethod = getBeanClass().getMethod("getOrientation",aGetMethodParameterTypes);
			} catch (Throwable exception) {
				handleException(exception);
				aGetMethod = findMethod(getBeanClass(),"getOrientation",0);
			};
			
			Method aSetMethod = null;
			try {
				Class aSetMethodParameterTypes[] = {int.class};
				aSetMethod = getBeanClass().getMethod("setOrientation",aSetMethodParameterTypes);
			} catch (Throwable exception) {
				handleException(exception);
				aSetMethod = findMethod(getBeanClass(),"setOrientation",1);
			};	
			aDescriptor = new PropertyDescriptor("orientation", aGetMethod, aSetMethod);
		} catch (Throwable exception) {
			handleException(exception);
			aDescriptor = new PropertyDescriptor("orientation", getBeanClass());
		};
	} catch (Throwable exception) {
		handleException(exception);
	};
	return aDescriptor;
}
/**
 * Builds preferredHeigth as a write-only property: no getter is looked up, so only
 * setPreferredHeigth(int) is attached.
 */
public PropertyDescriptor preferredHeigthPropertyDescriptor() {
	PropertyDescriptor aDescriptor = null;	
	
	try {	
		try {
			Method aGetMethod = null;
			
			Method aSetMethod = null;
			try {
				Class aSetMethodParameterTypes[] = {int.class};
				aSetMethod = getBeanClass().getMethod("setPreferredHeigth",aSetMethodParameterTypes);
			} catch (Throwable exception) {
				handleException(exception);
				aSetMethod = findMethod(getBeanClass(),"setPreferredHeigth",1);
			};	
			aDescriptor = new PropertyDescriptor("preferredHeigth", aGetMethod, aSetMethod);
		} catch (Throwable exception) {
			handleException(exception);
			// The class-based fallback also needs a getPreferredHeigth or isPreferredHeigth
			// reader. If it throws, the exception skips setValue and the method returns null.
			aDescriptor = new PropertyDescriptor("preferredHeigth", getBeanClass());
		};
		// Stores false under the named attribute ivjDesignTimeProperty in the descriptor's
		// attribute table; this class never reads it back.
		Boolean aValue = new Boolean(false);
		aDescriptor.setValue("ivjDesignTimeProperty", aValue);
	} catch (Throwable exception) {
		handleException(exception);
	};
	return aDescriptor;
}
/**
 * Describes the no-argument preferredSize method, using the same steps as
 * getMargineMethodDescriptor.
 */
public MethodDescriptor preferredSizeMethodDescriptor() {
	MethodDescriptor aDescriptor = null;	
	
	try {
		Method aMethod = null;
		try {
			Class aParameterTypes[] = {};
			aMethod = getBeanClass().getMethod("preferredSize",aParameterTypes);
		} catch (Throwable exception) {
			handleException(exception);
			aMethod = findMethod(getBeanClass(),"preferredSize",0);
		};
		
		try {
			ParameterDescriptor aParameterDescriptors[] = {
			};
			aDescriptor = new MethodDescriptor(aMethod,aParameterDescriptors);
		} catch (Throwable exception) {
			handleException(exception);
			aDescriptor = new MethodDescriptor(aMethod);
		};
	} catch (Throwable exception) {
		handleException(exception);
	}	
	return aDescriptor;
}
/**
 * Builds preferredWidth as the write-only counterpart of preferredHeigthPropertyDescriptor,
 * attaching only setPreferredWidth(int) and the same false attribute.
 */
public PropertyDescriptor preferredWidthPropertyDescriptor() {
	PropertyDescriptor aDescriptor = null;	
	
	try {	
		try {
			Method aGetMethod = null;
			
			Method aSetMethod = null;
			try {
				Class aSetMethodParameterTypes[] = {int.class};
				aSetMethod = getBeanClass().getMethod("setPreferredWidth",aSetMethodParameterTypes);
			} catch (Throwable exception) {
				handleException(exception);
				aSetMethod = findMethod(getBeanClass(),"setPreferredWidth",1);
			};	
			aDescriptor = new PropertyDescriptor("preferredWidth", aGetMethod, aSetMethod);
		} catch (Throwable exception) {
			handleException(exception);
			aDescriptor = new PropertyDescriptor("preferredWidth", getBeanClass());
		};
		Boolean aValue = new Boolean(false);
		aDescriptor.setValue("ivjDesignTimeProperty", aValue);
	} catch (Throwable exception) {
		handleException(exception);
	};
	return aDescriptor;
}
/**
 * Builds prefferedHeigth as a read-only property from getPrefferedHeigth, with the setter fixed to
 * null.
 */
public PropertyDescriptor prefferedHeigthPropertyDescriptor() {
	PropertyDescriptor aDescriptor = null;	
	
	try {	
		try {
			Class aGetMethodParameterTypes[] = {};
			Method aGetMethod = null;
			try {
				aGetMethod = getBeanClass().getMethod("getPrefferedHeigth",aGetMethodParameterTypes);
			} catch (Throwable exception) {
				handleException(exception);
				aGetMethod = findMethod(getBeanClass(),"getPrefferedHeigth",0);
			};
			
			Method aSetMethod = null;
			aDescriptor = new PropertyDescriptor("prefferedHeigth", aGetMethod, aSetMethod);
		} catch (Throwable exception) {
			handleException(exception);
			// The class-based constructor requires both a reader and a setPrefferedHeigth writer,
			// so this fallback succeeds only if both exist; otherwise null is returned.
			aDescriptor = new PropertyDescriptor("prefferedHeigth", getBeanClass());
		};
		Boolean aValue = new Boolean(false);
		aDescriptor.setValue("ivjDesignTimeProperty", aValue);
	} catch (Throwable exception) {
		handleException(exception);
	};
	return aDescriptor;
}
/**
 * Builds prefferedWidth as the read-only counterpart of prefferedHeigthPropertyDescriptor, from
 * getPrefferedWidth, with the same false attribute.
 */
public PropertyDescriptor prefferedWidthPropertyDescriptor() {
	PropertyDescriptor aDescriptor = null;	
	
	try {	
		try {
			Class aGetMethodParameterTypes[] = {};
			Method aGetMethod = null;
			try {
				aGetMethod = getBeanClass().getMethod("getPrefferedWidth",aGetMethodParameterTypes);
			} catch (Throwable exception) {
				handleException(exception);
				aGetMethod = findMethod(getBeanClass(),"getPrefferedWidth",0);
			};
			
			Method aSetMethod = null;
			aDescriptor = new PropertyDescriptor("prefferedWidth", aGetMethod, aSetMethod);
		} catch (Throwable exception) {
			handleException(exception);
			aDescriptor = new PropertyDescriptor("prefferedWidth", getBeanClass());
		};
		Boolean aValue = new Boolean(false);
		aDescriptor.setValue("ivjDesignTimeProperty", aValue);
	} catch (Throwable exception) {
		handleException(exception);
	};
	return aDescriptor;
}
/**
 * Builds the read-write properties property, whose setter takes a SeparatorPanelProperties instead
 * of an int.
 */
public PropertyDescriptor propertiesPropertyDescriptor() {
	PropertyDescriptor aDescriptor = null;	
	
	try {	
		try {
			Class aGetMethodParameterTypes[] = {};
			Method aGetMethod = null;
			try {
				aGetMethod = getBeanClass().getMethod("getProperties",aGetMethodParameterTypes);
			} catch (Throwable exception) {
				handleException(exception);
				aGetMethod = findMethod(getBeanClass(),"getProperties",0);
			};
			
			Method aSetMethod = null;
			try {
				// Shares the lazily loaded SeparatorPanelProperties class with the setProperties
				// method descriptor; a failed load throws NoClassDefFoundError, which the catch
				// below handles.
				Class propertiesClass = seperatorPanelPropertiesClass;
				if (propertiesClass == null) {
				try {
					propertiesClass = Class.forName("de.norvania.awt.SeparatorPanelProperties");
				} catch (ClassNotFoundException ex) {
					throw new NoClassDefFoundError(ex.getMessage());
				};
				seperatorPanelPropertiesClass = propertiesClass;
				};
				Class aSetMethodParameterTypes[] = {propertiesClass};
				aSetMethod = getBeanClass().getMethod("setProperties",aSetMethodParameterTypes);
			} catch (Throwable exception) {
				handleException(exception);
				// Reached when the class cannot be loaded or
				// setProperties(SeparatorPanelProperties) is absent; findMethod then accepts any
				// one-argument setProperties.
				aSetMethod = findMethod(getBeanClass(),"setProperties",1);
			};	
			aDescriptor = new PropertyDescriptor("properties", aGetMethod, aSetMethod);
		} catch (Throwable exception) {
			handleException(exception);
			aDescriptor = new PropertyDescriptor("properties", getBeanClass());
		};
	} catch (Throwable exception) {
		handleException(exception);
	};
	return aDescriptor;
}
/**
 * Describes setMargine(int) and names its single parameter; the other setter method descriptors
 * below are built the same way, each with its own display name.
 */
public MethodDescriptor setMargine_intMethodDescriptor() {
	MethodDescriptor aDescriptor = null;	
	
	try {
		Method aMethod = null;
		try {
			Class aParameterTypes[] = {int.class};
			aMethod = getBeanClass().getMethod("setMargine",aParameterTypes);
		} catch (Throwable exception) {
			handleException(exception);
			aMethod = findMethod(getBeanClass(),"setMargine",1);
		};
		
		try {
			// One ParameterDescriptor for setMargine's one parameter, named arg1, with the display
			// name marg.
			ParameterDescriptor aParameterDescriptor = new ParameterDescriptor();
			aParameterDescriptor.setName("arg1");
			aParameterDescriptor.setDisplayName("marg");
			ParameterDescriptor aParameterDescriptors[] = {
				aParameterDescriptor
			};
			aDescriptor = new MethodDescriptor(aMethod,aParameterDescriptors);
		} catch (Throwable exception) {
			handleException(exception);
			// If the parameter descriptor cannot be built, the method is still described, only
			// without parameter details.
			aDescriptor = new MethodDescriptor(aMethod);
		};
	} catch (Throwable exception) {
		handleException(exception);
	}	
	return aDescriptor;
}
/**
 * Describes setOrientation(int), with its parameter shown as ornt.
 */
public MethodDescriptor setOrientation_intMethodDescriptor() {
	MethodDescriptor aDescriptor = null;	
	
	try {
		Method aMethod = null;
		try {
			Class aParameterTypes[] = {int.class};
			aMethod = getBeanClass().getMethod("setOrientation",aParameterTypes);
		} catch (Throwable exception) {
			handleException(exception);
			aMethod = findMethod(getBeanClass(),"setOrientation",1);
		};
		
		try {
			ParameterDescriptor aParameterDescriptor = new ParameterDescriptor();
			aParameterDescriptor.setName("arg1");
			aParameterDescriptor.setDisplayName("ornt");
			ParameterDescriptor aParameterDescriptors[] = {
				aParameterDescriptor
			};
			aDescriptor = new MethodDescriptor(aMethod,aParameterDescriptors);
		} catch (Throwable exception) {
			handleException(exception);
			aDescriptor = new MethodDescriptor(aMethod);
		};
	} catch (Throwable exception) {
		handleException(exception);
	}	
	return aDescriptor;
}
/**
 * Describes setPreferredHeigth(int), with its parameter shown as pH.
 */
public MethodDescriptor setPreferredHeigth_intMethodDescriptor() {
	MethodDescriptor aDescriptor = null;	
	
	try {
		Method aMethod = null;
		try {
			Class aParameterTypes[] = {int.class};
			aMethod = getBeanClass().getMethod("setPreferredHeigth",aParameterTypes);
		} catch (Throwable exception) {
			handleException(exception);
			aMethod = findMethod(getBeanClass(),"setPreferredHeigth",1);
		};
		
		try {
			ParameterDescriptor aParameterDescriptor = new ParameterDescriptor();
			aParameterDescriptor.setName("arg1");
			aParameterDescriptor.setDisplayName("pH");
			ParameterDescriptor aParameterDescriptors[] = {
				aParameterDescriptor
			};
			aDescriptor = new MethodDescriptor(aMethod,aParameterDescriptors);
		} catch (Throwable exception) {
			handleException(exception);
			aDescriptor = new MethodDescriptor(aMethod);
		};
	} catch (Throwable exception) {
		handleException(exception);
	}	
	return aDescriptor;
}
/**
 * Describes setPreferredWidth(int), with its parameter shown as pW.
 */
public MethodDescriptor setPreferredWidth_intMethodDescriptor() {
	MethodDescriptor aDescriptor = null;	
	
	try {
		Method aMethod = null;
		try {
			Class aParameterTypes[] = {int.class};
			aMethod = getBeanClass().getMethod("setPreferredWidth",aParameterTypes);
		} catch (Throwable exception) {
			handleException(exception);
			aMethod = findMethod(getBeanClass(),"setPreferredWidth",1);
		};
		
		try {
			ParameterDescriptor aParameterDescriptor = new ParameterDescriptor();
			aParameterDescriptor.setName("arg1");
			aParameterDescriptor.setDisplayName("pW");
			ParameterDescriptor aParameterDescriptors[] = {
				aParameterDescriptor
			};
			aDescriptor = new MethodDescriptor(aMethod,aParameterDescriptors);
		} catch (Throwable exception) {
			handleException(exception);
			aDescriptor = new MethodDescriptor(aMethod);
		};
	} catch (Throwable exception) {
		handleException(exception);
	}	
	return aDescriptor;
}
/**
 * Describes setProperties with its SeparatorPanelProperties parameter, shown as sepProp; it is the
 * last entry in getMethodDescriptors' array.
 */
public MethodDescriptor setProperties_netzerotoasteradminawtSeparatorPanelPropertiesMethodDescriptor() {
	MethodDescriptor aDescriptor = null;	
	
	try {
		Method aMethod = null;
		try {
			// Loads the parameter type lazily, as propertiesPropertyDescriptor does, filling the
			// shared field if that method has not run yet.
			Class propertiesClass = seperatorPanelPropertiesClass;
			if (propertiesClass == null) {
			try {
				propertiesClass = Class.forName("de.norvania.awt.SeparatorPanelProperties");
			} catch (ClassNotFoundException ex) {
				throw new NoClassDefFoundError(ex.getMessage());
			};
			seperatorPanelPropertiesClass = propertiesClass;
			};
			Class aParameterTypes[] = {propertiesClass};
			aMethod = getBeanClass().getMethod("setProperties",aParameterTypes);
		} catch (Throwable exception) {
			handleException(exception);
			// Reached if the class or the exact method is missing; any one-argument setProperties
			// is accepted.
			aMethod = findMethod(getBeanClass(),"setProperties",1);
		};
		
		try {
			ParameterDescriptor aParameterDescriptor = new ParameterDescriptor();
			aParameterDescriptor.setName("arg1");
			aParameterDescriptor.setDisplayName("sepProp");
			ParameterDescriptor aParameterDescriptors[] = {
				aParameterDescriptor
			};
			aDescriptor = new MethodDescriptor(aMethod,aParameterDescriptors);
		} catch (Throwable exception) {
			handleException(exception);
			aDescriptor = new MethodDescriptor(aMethod);
		};
	} catch (Throwable exception) {
		handleException(exception);
	}	
	return aDescriptor;
}
}
