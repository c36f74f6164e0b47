/*
 * Describes a separator panel bean to JavaBeans introspection by building its descriptors by hand
 * rather than letting the Introspector infer them. The bean class, its customizer and a properties
 * class are looked up by fully qualified name and cached in static fields on first use. Each
 * method lookup first asks for an exact signature and, if that throws, falls back to findMethod,
 * which matches by name and parameter count only. handleException is empty, so every caught
 * throwable is dropped and callers see either the fallback result or a null descriptor.
 * getPropertyDescriptors and getMethodDescriptors gather the per-feature factories into
 * fixed-order arrays, and getAdditionalBeanInfo chains in the superclass's BeanInfo so inherited
 * features are reported too.
 */
package de.norvania.awt;

import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.EventSetDescriptor;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.MethodDescriptor;
import java.beans.ParameterDescriptor;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;
import java.lang.reflect.Method;

public class SeparatorPanelBeanInfo
  extends SimpleBeanInfo
{
  /**
   * Cache for the bean class resolved by name, shared by all instances. Null means it has not been
   * loaded yet; getBeanClass and getBeanDescriptor both fill it, whichever runs first.
   */
  static Class sepPanelClass = null;
  /**
   * Cache for the class used as the parameter type of setProperties. It is filled by whichever of
   * propertiesPropertyDescriptor or the setProperties method descriptor runs first.
   */
  static Class sepPanelPropertiesClass = null;
  /**
   * Cache for the class passed to the BeanDescriptor as the bean's customizer.
   */
  static Class sepPanelPropertiesEditorClass = null;

  /**
   * The Introspector creates BeanInfo classes reflectively, so a public no-argument constructor is
   * needed.
   */
  public SeparatorPanelBeanInfo()
  {
  }

  /**
   * Used when an exact getMethod call fails. It scans the public methods, inherited ones included,
   * and returns the first whose name and parameter count match, ignoring parameter types.
   * getMethods returns methods in no particular order, so if two overloads share an arity, either
   * may be chosen. It returns null when nothing matches or when reflection throws, for example
   * when aClass is null.
   */
  public static Method findMethod(Class aClass, String methodName, int parameterCount)
  {
    try
    {
      Method[] methods = aClass.getMethods();
      for (int index = 0; index < methods.length; ++index)
      {
        Method method = methods[index];
        if (method.getParameterTypes().length==parameterCount && method.getName().equals(methodName))
          return method;
      }
      return null;
    }
    catch (Throwable e)
    {
      return null;
    }
  }

  /**
   * Passing the superclass's BeanInfo lets the Introspector also report features inherited by the
   * panel. This class's own descriptors take precedence over it. A null result means there is no
   * extra info.
   */
  public BeanInfo[] getAdditionalBeanInfo()
  {
    Class superClass = null;
    try
      {
        // getBeanDescriptor returns null when the bean or customizer class cannot be loaded. The
        // NullPointerException that follows is caught here, and the method returns null.
        superClass = getBeanDescriptor().getBeanClass().getSuperclass();
      }
    catch (Throwable e)
    {
      return null;
    }
    BeanInfo superBeanInfo = null;
    try
      {
        // An IntrospectionException leaves superBeanInfo null, so execution falls through to the
        // final return null.
        superBeanInfo = Introspector.getBeanInfo(superClass);
      }
    catch (IntrospectionException e)
    {}
    if (superBeanInfo != null)
    {
      BeanInfo ret [] = new BeanInfo[1];
      ret[0] = superBeanInfo;
      return ret;
    }
    return null;
  }

  /**
   * Resolves the bean class lazily and caches it. There is no synchronization, so concurrent first
   * calls may each run forName and each write the cache.
   */
  public static Class getBeanClass()
  {
    Class beanClass = sepPanelClass;
    if (beanClass == null)
    {
      try
      {
        beanClass = Class.forName("net.welvora.admin.awt.SeparatorPanel");
      }
      catch (java.lang.ClassNotFoundException exc)
      {
        // Rewraps the checked exception as an Error so callers need not declare it. The descriptor
        // factories catch it as a Throwable and take their fallback path.
        throw new java.lang.NoClassDefFoundError(exc.getMessage());
      }
      sepPanelClass = beanClass;
    }
    return beanClass;
  }

  /**
   * This string must stay identical to the name passed to Class.forName in getBeanClass and
   * getBeanDescriptor.
   */
  public static String getBeanClassName()
  {
    return "net.welvora.admin.awt.SeparatorPanel";
  }

  /**
   * Pairs the bean class with its customizer class. Both are resolved with the same
   * cache-then-forName pattern as getBeanClass. If either is missing, the NoClassDefFoundError is
   * swallowed by the outer catch and null is returned, which in turn makes getAdditionalBeanInfo
   * return null.
   */
  public BeanDescriptor getBeanDescriptor()
  {
    BeanDescriptor aDescriptor = null;
    try {
      BeanDescriptor descriptor;

      // Repeats the logic of getBeanClass inline but shares its cache field, so whichever runs
      // first fills the cache for both.
      Class beanClass = sepPanelClass;
      if (beanClass == null)
      {
        try
        {
          beanClass = Class.forName("net.welvora.admin.awt.SeparatorPanel");
        }
        catch (java.lang.ClassNotFoundException exc)
        {
          throw new java.lang.NoClassDefFoundError(exc.getMessage());
        }
        sepPanelClass = beanClass;
      }
      Class editorClass = sepPanelPropertiesEditorClass;
      if (editorClass == null)
      {
        try
        {
          editorClass = Class.forName("net.welvora.admin.awt.SeparatorPanelPropertiesEditor");
        }
        catch (java.lang.ClassNotFoundException exc)
        {
          throw new java.lang.NoClassDefFoundError(exc.getMessage());
        }
        sepPanelPropertiesEditorClass = editorClass;
      }

      // The second constructor argument is the customizer class that builder tools offer for
      // editing the bean.
      descriptor = new java.beans.BeanDescriptor(beanClass, editorClass);
      aDescriptor = descriptor;
    } catch (Throwable e) {}
    return aDescriptor;
  }

  /**
   * An empty array states that the bean fires no events. Returning null would instead let the
   * Introspector discover event sets by reflection. The catch branch runs only if allocating the
   * array throws.
   */
  public EventSetDescriptor[] getEventSetDescriptors()
  {
    try {
      EventSetDescriptor aDescriptorList [] = new
        EventSetDescriptor [0];
      return aDescriptorList;

    }
    catch ( Throwable exception ) {
      this.handleException(exception);
    }
    return null;
  }

  /**
   * Every MethodDescriptor factory here follows the same pattern. It tries an exact getMethod
   * lookup, then findMethod by name and arity. It then builds a descriptor with explicit parameter
   * descriptors and falls back to the plain constructor if that fails. If both constructors throw,
   * the outer catch leaves the result null.
   */
  public MethodDescriptor getMargineMethodDescriptor() {
    MethodDescriptor aDescriptor = null;
    try {
      Method aMethod = null;
      try {
        // An empty parameter-type array matches only the no-argument getMargine.
        Class [] aParameterTypes = new        Class[0];
        aMethod = this.getBeanClass().getMethod("getMargine",
          aParameterTypes);
      }
      catch ( Throwable exception ) {
        this.handleException(exception);
        aMethod = findMethod(this.getBeanClass(), "getMargine",
          0);
      }
      try {
        ParameterDescriptor [] aParameterDescriptors = new
          ParameterDescriptor [0];
        aDescriptor = new MethodDescriptor(aMethod,
          aParameterDescriptors);

      }
      catch ( Throwable exception ) {
        this.handleException(exception);
        aDescriptor = new MethodDescriptor(aMethod);
      }
    }
    catch ( Throwable exception ) {
      this.handleException(exception);
    }
    return aDescriptor;
  }

  /**
   * Collects eleven descriptors in a fixed order. A factory that failed contributes a null element
   * instead of shortening the array. The method returns null only if building the array itself
   * throws.
   */
  public MethodDescriptor[] getMethodDescriptors()
  {
    try {
      MethodDescriptor aDescriptorList [] = { this.getMargineMethodDescriptor(),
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
    }
    catch ( Throwable exception ) {
      this.handleException(exception);
    }
    return null;
  }

  /**
   * Same lookup and fallback steps as getMargineMethodDescriptor, applied to the no-argument
   * getOrientation.
   */
  public MethodDescriptor getOrientationMethodDescriptor() {
    MethodDescriptor aDescriptor = null;
    try {
      Method aMethod = null;
      try {
        Class [] aParameterTypes = new        Class[0];
        aMethod = this.getBeanClass().getMethod("getOrientation",
          aParameterTypes);
      }
      catch ( Throwable exception ) {
        this.handleException(exception);
        aMethod = findMethod(this.getBeanClass(), "getOrientation",
          0);
      }
      try {
        ParameterDescriptor [] aParameterDescriptors = new
          ParameterDescriptor [0];
        aDescriptor = new MethodDescriptor(aMethod,
          aParameterDescriptors);

      }
      catch ( Throwable exception ) {
        this.handleException(exception);
        aDescriptor = new MethodDescriptor(aMethod);
      }
    }
    catch ( Throwable exception ) {
      this.handleException(exception);
    }
    return aDescriptor;
  }

  /**
   * Uses the bean's own spelling getPrefferedHeigth. The read-only property prefferedHeigth is
   * built on the same getter.
   */
  public MethodDescriptor getPrefferedHeigthMethodDescriptor() {
    MethodDescriptor aDescriptor = null;
    try {
      Method aMethod = null;
      try {
        Class [] aParameterTypes = new        Class[0];
        aMethod = this.getBeanClass().getMethod("getPrefferedHeigth",
          aParameterTypes);
      }
      catch ( Throwable exception ) {
        this.handleException(exception);
        aMethod = findMethod(this.getBeanClass(), "getPrefferedHeigth",
          0);
      }
      try {
        ParameterDescriptor [] aParameterDescriptors = new
          ParameterDescriptor [0];
        aDescriptor = new MethodDescriptor(aMethod,
          aParameterDescriptors);

      }
      catch ( Throwable exception ) {
        this.handleException(exception);
        aDescriptor = new MethodDescriptor(aMethod);
      }
    }
    catch ( Throwable exception ) {
      this.handleException(exception);
    }
    return aDescriptor;
  }

  /**
   * Same pattern for the no-argument getPrefferedWidth, which the read-only prefferedWidth
   * property also uses.
   */
  public MethodDescriptor getPrefferedWidthMethodDescriptor() {
    MethodDescriptor aDescriptor = null;
    try {
      Method aMethod = null;
      try {
        Class [] aParameterTypes = new        Class[0];
        aMethod = this.getBeanClass().getMethod("getPrefferedWidth",
          aParameterTypes);
      }
      catch ( Throwable exception ) {
        this.handleException(exception);
        aMethod = findMethod(this.getBeanClass(), "getPrefferedWidth",
          0);
      }
      try {
        ParameterDescriptor [] aParameterDescriptors = new
          ParameterDescriptor [0];
        aDescriptor = new MethodDescriptor(aMethod,
          aParameterDescriptors);

      }
      catch ( Throwable exception ) {
        this.handleException(exception);
        aDescriptor = new MethodDescriptor(aMethod);
      }
    }
    catch ( Throwable exception ) {
      this.handleException(exception);
    }
    return aDescriptor;
  }

  /**
   * Describes the no-argument getProperties getter. Its setter, which takes the separately loaded
   * properties class, is described by
   * setProperties_netzerotoasteradminawtSeparatorPanelPropertiesMethodDescriptor.
   */
  public MethodDescriptor getPropertiesMethodDescriptor() {
    MethodDescriptor aDescriptor = null;
    try {
      Method aMethod = null;
      try {
        Class [] aParameterTypes = new        Class[0];
        aMethod = this.getBeanClass().getMethod("getProperties",
          aParameterTypes);
      }
      catch ( Throwable exception ) {
        this.handleException(exception);
        aMethod = findMethod(this.getBeanClass(), "getProperties",
          0);
      }
      try {
        ParameterDescriptor [] aParameterDescriptors = new
          ParameterDescriptor [0];
        aDescriptor = new MethodDescriptor(aMethod,
          aParameterDescriptors);

      }
      catch ( Throwable exception ) {
        this.handleException(exception);
        aDescriptor = new MethodDescriptor(aMethod);
      }
    }
    catch ( Throwable exception ) {
      this.handleException(exception);
    }
    return aDescriptor;
  }

  /**
   * Builds seven properties in a fixed order. preferredHeigth and preferredWidth carry only
   * setters, which makes them write-only. prefferedHeigth and prefferedWidth carry only getters,
   * which makes them read-only. A tool therefore sees two one-sided pairs rather than two
   * read-write properties. A null element marks a descriptor that could not be built.
   */
  public PropertyDescriptor[] getPropertyDescriptors()
  {
    try {
      PropertyDescriptor aDescriptorList [] = {
        this.marginePropertyDescriptor(),
        this.orientationPropertyDescriptor(),
        this.preferredHeigthPropertyDescriptor(),
        this.preferredWidthPropertyDescriptor(),
        this.prefferedHeigthPropertyDescriptor(),
        this.prefferedWidthPropertyDescriptor(),
        this.propertiesPropertyDescriptor()
      };
      return aDescriptorList;

    }
    catch ( Throwable exception ) {
      this.handleException(exception);
    }
    return null;
  }

  /**
   * The body is empty, so every throwable passed here is discarded. Failures in this class show up
   * only as fallback results or null descriptors.
   */
  private void handleException(Throwable exception) {}

  /**
   * A read-write int property whose getter and setter are each found by exact lookup, then by
   * findMethod. If the three-argument PropertyDescriptor constructor rejects the pair, the code
   * retries with the name-and-class constructor, which looks for accessors by the standard naming
   * convention. If that also throws, null is returned.
   */
  public PropertyDescriptor marginePropertyDescriptor() {
    PropertyDescriptor aDescriptor = null;
    try {
      try {
        Method aGetMethod = null;
        try {
          Class [] aGetMethodParameterTypes = new Class[0];
          aGetMethod = this.getBeanClass().getMethod("getMargine",
            aGetMethodParameterTypes);
        }
        catch ( Throwable exception ) {
          this.handleException(exception);
          aGetMethod = findMethod(this.getBeanClass(), "getMargine",
            0);
        }
        Method aSetMethod = null;
        try {
          // Integer.TYPE is the primitive int, so only setMargine(int) matches exactly. A
          // setMargine(Integer) would be found only through the arity-based fallback.
          Class [] aSetMethodParameterTypes = new
            Class [] {
              Integer.TYPE
            };

          aSetMethod = this.getBeanClass().getMethod("setMargine",
          aSetMethodParameterTypes);
        }
        catch ( Throwable exception ) {
          this.handleException(exception);
          aSetMethod = findMethod(this.getBeanClass(), "setMargine",
            1);
        }
        aDescriptor = new PropertyDescriptor("margine",
          aGetMethod, aSetMethod);

      }
      catch ( Throwable exception ) {
        this.handleException(exception);
        aDescriptor = new PropertyDescriptor("margine",
          this.getBeanClass());
      }
    }
    catch ( Throwable exception ) {
      this.handleException(exception);
    }
    return aDescriptor;
  }

  /**
   * Same structure as marginePropertyDescriptor, with an int setter for orientation.
   */
  public PropertyDescriptor orientationPropertyDescriptor() {
    PropertyDescriptor aDescriptor = null;
    try {
      try {
        Method aGetMethod = null;
        try {
          Class [] aGetMethodParameterTypes = new Class[0];
          aGetMethod = this.getBeanClass().getMethod("getOrientation",
            aGetMethodParameterTypes);
        }
        catch ( Throwable exception ) {
          this.handleException(exception);
          aGetMethod = findMethod(this.getBeanClass(), "getOrientation",
            0);
        }
        Method aSetMethod = null;
        try {
          Class [] aSetMethodParameterTypes = new
            Class [] {
              Integer.TYPE
            };

          aSetMethod = this.getBeanClass().getMethod("setOrientation",
          aSetMethodParameterTypes);
        }
        catch ( Throwable exception ) {
          this.handleException(exception);
          aSetMethod = findMethod(this.getBeanClass(), "setOrientation",
            1);
        }
        aDescriptor = new PropertyDescriptor("orientation",
          aGetMethod, aSetMethod);

      }
      catch ( Throwable exception ) {
        this.handleException(exception);
        aDescriptor = new PropertyDescriptor("orientation",
          this.getBeanClass());
      }
    }
    catch ( Throwable exception ) {
      this.handleException(exception);
    }
    return aDescriptor;
  }

  /**
   * Only the setter is looked up and aGetMethod stays null, so the descriptor built here is
   * write-only.
   */
  public PropertyDescriptor preferredHeigthPropertyDescriptor() {
    PropertyDescriptor aDescriptor = null;
    try {
      try {
        Method aGetMethod = null;
        Method aSetMethod = null;
        try {
          Class [] aSetMethodParameterTypes = new
            Class [] {
              Integer.TYPE
            };

          aSetMethod = this.getBeanClass().getMethod("setPreferredHeigth",
          aSetMethodParameterTypes);
        }
        catch ( Throwable exception ) {
          this.handleException(exception);
          aSetMethod = findMethod(this.getBeanClass(), "setPreferredHeigth",
            1);
        }
        aDescriptor = new PropertyDescriptor("preferredHeigth",
          aGetMethod, aSetMethod);

      }
      catch ( Throwable exception ) {
        this.handleException(exception);
        aDescriptor = new PropertyDescriptor("preferredHeigth",
          this.getBeanClass());
      }
      // This runs after either branch. If both constructors failed, aDescriptor is null, and the
      // resulting NullPointerException lands in the outer catch, so the method returns null. The
      // flag is stored as a named attribute that tools can read back with getValue.
      aDescriptor.setValue("ivjDesignTimeProperty", new Boolean(
        false));
    }
    catch ( Throwable exception ) {
      this.handleException(exception);
    }
    return aDescriptor;
  }

  /**
   * Describes the no-argument preferredSize method, using the same lookup and fallback steps as
   * the other method descriptors.
   */
  public MethodDescriptor preferredSizeMethodDescriptor() {
    MethodDescriptor aDescriptor = null;
    try {
      Method aMethod = null;
      try {
        Class [] aParameterTypes = new        Class[0];
        aMethod = this.getBeanClass().getMethod("preferredSize",
          aParameterTypes);
      }
      catch ( Throwable exception ) {
        this.handleException(exception);
        aMethod = findMethod(this.getBeanClass(), "preferredSize",
          0);
      }
      try {
        ParameterDescriptor [] aParameterDescriptors = new
          ParameterDescriptor [0];
        aDescriptor = new MethodDescriptor(aMethod,
          aParameterDescriptors);

      }
      catch ( Throwable exception ) {
        this.handleException(exception);
        aDescriptor = new MethodDescriptor(aMethod);
      }
    }
    catch ( Throwable exception ) {
      this.handleException(exception);
    }
    return aDescriptor;
  }

  /**
   * Width counterpart of preferredHeigthPropertyDescriptor: it looks up only a setter and sets the
   * same attribute afterwards.
   */
  public PropertyDescriptor preferredWidthPropertyDescriptor()
  {
    PropertyDescriptor aDescriptor = null;
    try {
      try {
        Method aGetMethod = null;
        Method aSetMethod = null;
        try {
          Class []aSetMethodParameterTypes = new Class[] { Integer.TYPE };
          aSetMethod = this.getBeanClass().getMethod("setPreferredWidth", 
          aSetMethodParameterTypes);
        }
        catch ( Throwable exception) {
          this.handleException(exception);
          aSetMethod = findMethod(this.getBeanClass(), "setPreferredWidth", 1);
        }
        aDescriptor = new PropertyDescriptor("preferredWidth", aGetMethod, 
          aSetMethod);
      }
      catch ( Throwable exception) {
        this.handleException( exception);
        aDescriptor = new PropertyDescriptor("preferredWidth", this.getBeanClass());
      }
      // As in preferredHeigthPropertyDescriptor, a null aDescriptor at this point sends control to
      // the outer catch, and null is returned.
      aDescriptor.setValue("ivjDesignTimeProperty",new Boolean(false));
    }
    catch ( Throwable exception) {
      this.handleException( exception);
    }
    return aDescriptor;
  }

  /**
   * Read-only: only the getter getPrefferedHeigth is looked up, and the setter is fixed at null.
   */
  public PropertyDescriptor prefferedHeigthPropertyDescriptor() {
    PropertyDescriptor aDescriptor = null;
    try {
      try {
        Method aGetMethod = null;
        try {
          Class [] aGetMethodParameterTypes = new Class[0];
          aGetMethod = this.getBeanClass().getMethod("getPrefferedHeigth",
            aGetMethodParameterTypes);
        }
        catch ( Throwable exception ) {
          this.handleException(exception);
          aGetMethod = findMethod(this.getBeanClass(), "getPrefferedHeigth",
            0);
        }
        Method aSetMethod = null;
        aDescriptor = new PropertyDescriptor("prefferedHeigth",
          aGetMethod, aSetMethod);

      }
      catch ( Throwable exception ) {
        this.handleException(exception);
        aDescriptor = new PropertyDescriptor("prefferedHeigth",
          this.getBeanClass());
      }
      // Sets the same attribute as on the write-only preferredHeigth, so both height entries carry
      // it.
      aDescriptor.setValue("ivjDesignTimeProperty", new Boolean(
        false));
    }
    catch ( Throwable exception ) {
      this.handleException(exception);
    }
    return aDescriptor;
  }

  /**
   * Read-only width counterpart: it looks up getPrefferedWidth and passes a null setter.
   */
  public PropertyDescriptor prefferedWidthPropertyDescriptor() {
    PropertyDescriptor aDescriptor = null;
    try {
      try {
        Method aGetMethod = null;
        try {
          Class [] aGetMethodParameterTypes = new Class[0];
          aGetMethod = this.getBeanClass().getMethod("getPrefferedWidth",
            aGetMethodParameterTypes);
        }
        catch ( Throwable exception ) {
          this.handleException(exception);
          aGetMethod = findMethod(this.getBeanClass(), "getPrefferedWidth",
            0);
        }
        Method aSetMethod = null;
        aDescriptor = new PropertyDescriptor("prefferedWidth",
          aGetMethod, aSetMethod);

      }
      catch ( Throwable exception ) {
        this.handleException(exception);
        aDescriptor = new PropertyDescriptor("prefferedWidth",
          this.getBeanClass());
      }
      aDescriptor.setValue("ivjDesignTimeProperty", new Boolean(
        false));
    }
    catch ( Throwable exception ) {
      this.handleException(exception);
    }
    return aDescriptor;
  }

  /**
   * A read-write property whose setter parameter type is the properties class loaded by name,
   * rather than a primitive.
   */
  public PropertyDescriptor propertiesPropertyDescriptor() {
    PropertyDescriptor aDescriptor = null;
    try {
      try {
        Method aGetMethod = null;
        try {
          Class [] aGetMethodParameterTypes = new Class[0];
          aGetMethod = this.getBeanClass().getMethod("getProperties",
            aGetMethodParameterTypes);
        }
        catch ( Throwable exception ) {
          this.handleException(exception);
          aGetMethod = findMethod(this.getBeanClass(), "getProperties",
            0);
        }
        Method aSetMethod = null;
        try {
          // The properties class is resolved inside this try. If it is missing, the
          // NoClassDefFoundError is caught below, and the setter is then chosen by name and arity
          // alone.
          Class propertiesClass = sepPanelPropertiesClass;
          if (propertiesClass == null)
          {
            try
            {
              propertiesClass = Class.forName("net.welvora.admin.awt.SeparatorPanelProperties");
            }
            catch (java.lang.ClassNotFoundException exc)
            {
              throw new java.lang.NoClassDefFoundError(exc.getMessage());
            }
            sepPanelPropertiesClass = propertiesClass;
          }
          Class [] aSetMethodParameterTypes = new
            Class [] {
              propertiesClass
            };

          aSetMethod = this.getBeanClass().getMethod("setProperties",
          aSetMethodParameterTypes);
        }
        catch ( Throwable exception ) {
          this.handleException(exception);
          aSetMethod = findMethod(this.getBeanClass(), "setProperties",
            1);
        }
        aDescriptor = new PropertyDescriptor("properties",
          aGetMethod, aSetMethod);

      }
      catch ( Throwable exception ) {
        this.handleException(exception);
        aDescriptor = new PropertyDescriptor("properties",
          this.getBeanClass());
      }
    }
    catch ( Throwable exception ) {
      this.handleException(exception);
    }
    return aDescriptor;
  }

  /**
   * Describes setMargine(int) with one parameter descriptor. The name and display name set below
   * are what builder tools show for the argument instead of the reflected type.
   */
  public MethodDescriptor setMargine_intMethodDescriptor() {
    MethodDescriptor aDescriptor = null;
    try {
      Method aMethod = null;
      try {
        Class [] aParameterTypes = new        Class [] {
          Integer.TYPE
        };

        aMethod = this.getBeanClass().getMethod("setMargine",
          aParameterTypes);
      }
      catch ( Throwable exception ) {
        this.handleException(exception);
        aMethod = findMethod(this.getBeanClass(), "setMargine",
          1);
      }
      try {
        ParameterDescriptor [] aParameterDescriptors = new
          ParameterDescriptor [] {
            new ParameterDescriptor()
          };

        // Each single-argument method descriptor here uses the programmatic name arg1 and a
        // distinct display name.
        aParameterDescriptors[0].setName("arg1");
        aParameterDescriptors[0].setDisplayName("marg");
        aDescriptor = new MethodDescriptor(aMethod,
          aParameterDescriptors);

      }
      catch ( Throwable exception ) {
        this.handleException(exception);
        aDescriptor = new MethodDescriptor(aMethod);
      }
    }
    catch ( Throwable exception ) {
      this.handleException(exception);
    }
    return aDescriptor;
  }

  /**
   * Same steps as setMargine_intMethodDescriptor, for setOrientation(int).
   */
  public MethodDescriptor setOrientation_intMethodDescriptor() {
    MethodDescriptor aDescriptor = null;
    try {
      Method aMethod = null;
      try {
        Class [] aParameterTypes = new        Class [] {
          Integer.TYPE
        };

        aMethod = this.getBeanClass().getMethod("setOrientation",
          aParameterTypes);
      }
      catch ( Throwable exception ) {
        this.handleException(exception);
        aMethod = findMethod(this.getBeanClass(), "setOrientation",
          1);
      }
      try {
        ParameterDescriptor [] aParameterDescriptors = new
          ParameterDescriptor [] {
            new ParameterDescriptor()
          };

        aParameterDescriptors[0].setName("arg1");
        aParameterDescriptors[0].setDisplayName("ornt");
        aDescriptor = new MethodDescriptor(aMethod,
          aParameterDescriptors);

      }
      catch ( Throwable exception ) {
        this.handleException(exception);
        aDescriptor = new MethodDescriptor(aMethod);
      }
    }
    catch ( Throwable exception ) {
      this.handleException(exception);
    }
    return aDescriptor;
  }

  /**
   * Same steps for setPreferredHeigth(int). This is the setter behind the write-only
   * preferredHeigth property.
   */
  public MethodDescriptor setPreferredHeigth_intMethodDescriptor() {
    MethodDescriptor aDescriptor = null;
    try {
      Method aMethod = null;
      try {
        Class [] aParameterTypes = new        Class [] {
          Integer.TYPE
        };

        aMethod = this.getBeanClass().getMethod("setPreferredHeigth",
          aParameterTypes);
      }
      catch ( Throwable exception ) {
        this.handleException(exception);
        aMethod = findMethod(this.getBeanClass(), "setPreferredHeigth",
          1);
      }
      try {
        ParameterDescriptor [] aParameterDescriptors = new
          ParameterDescriptor [] {
            new ParameterDescriptor()
          };

        aParameterDescriptors[0].setName("arg1");
        aParameterDescriptors[0].setDisplayName("pH");
        aDescriptor = new MethodDescriptor(aMethod,
          aParameterDescriptors);

      }
      catch ( Throwable exception ) {
        this.handleException(exception);
        aDescriptor = new MethodDescriptor(aMethod);
      }
    }
    catch ( Throwable exception ) {
      this.handleException(exception);
    }
    return aDescriptor;
  }

  /**
   * Same steps for setPreferredWidth(int). This is the setter behind the write-only preferredWidth
   * property.
   */
  public MethodDescriptor setPreferredWidth_intMethodDescriptor() {
    MethodDescriptor aDescriptor = null;
    try {
      Method aMethod = null;
      try {
        Class [] aParameterTypes = new        Class [] {
          Integer.TYPE
        };

        aMethod = this.getBeanClass().getMethod("setPreferredWidth",
          aParameterTypes);
      }
      catch ( Throwable exception ) {
        this.handleException(exception);
        aMethod = findMethod(this.getBeanClass(), "setPreferredWidth",
          1);
      }
      try {
        ParameterDescriptor [] aParameterDescriptors = new
          ParameterDescriptor [] {
            new ParameterDescriptor()
          };

        aParameterDescriptors[0].setName("arg1");
        aParameterDescriptors[0].setDisplayName("pW");
        aDescriptor = new MethodDescriptor(aMethod,
          aParameterDescriptors);

      }
      catch ( Throwable exception ) {
        this.handleException(exception);
        aDescriptor = new MethodDescriptor(aMethod);
      }
    }
    catch ( Throwable exception ) {
      this.handleException(exception);
    }
    return aDescriptor;
  }

  /**
   * Describes setProperties, whose exact signature needs the properties class. It shares the
   * sepPanelPropertiesClass cache with propertiesPropertyDescriptor, so whichever runs first loads
   * the class.
   */
  public MethodDescriptor setProperties_netzerotoasteradminawtSeparatorPanelPropertiesMethodDescriptor() {
    MethodDescriptor aDescriptor = null;
    try {
      Method aMethod = null;
      try {
        // If forName fails, the resulting error is caught below, and findMethod picks the first
        // public one-argument setProperties it meets.
        Class propertiesClass = sepPanelPropertiesClass;
        if (propertiesClass == null)
        {
          try
          {
            propertiesClass = Class.forName("net.welvora.admin.awt.SeparatorPanelProperties");
          }
          catch (java.lang.ClassNotFoundException exc)
          {
            throw new java.lang.NoClassDefFoundError(exc.getMessage());
          }
          sepPanelPropertiesClass = propertiesClass;
        }
        Class [] aParameterTypes = new        Class [] {
              propertiesClass
        };

        aMethod = this.getBeanClass().getMethod("setProperties",
          aParameterTypes);
      }
      catch ( Throwable exception ) {
        this.handleException(exception);
        aMethod = findMethod(this.getBeanClass(), "setProperties",
          1);
      }
      try {
        ParameterDescriptor [] aParameterDescriptors = new
          ParameterDescriptor [] {
            new ParameterDescriptor()
          };

        aParameterDescriptors[0].setName("arg1");
        // The display name labels the single argument in builder tools. The programmatic name
        // stays arg1, like the other setters.
        aParameterDescriptors[0].setDisplayName("sepProp");
        aDescriptor = new MethodDescriptor(aMethod,
          aParameterDescriptors);

      }
      catch ( Throwable exception ) {
        this.handleException(exception);
        aDescriptor = new MethodDescriptor(aMethod);
      }
    }
    catch ( Throwable exception ) {
      this.handleException(exception);
    }
    return aDescriptor;
  }
}
