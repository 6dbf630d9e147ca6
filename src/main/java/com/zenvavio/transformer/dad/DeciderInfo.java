package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.configfiles.ConfigDecodable;
import com.zenvavio.transformer.configfiles.ConfigDecodableDecoder;
import com.zenvavio.transformer.configfiles.ConfigFileNamerUtils;
import com.zenvavio.transformer.configfiles.ConfigFileStructureException;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.DescriptorsContainer;
import com.zenvavio.transformer.configfiles.GroupName;
import com.zenvavio.transformer.configfiles.OrderedXMLFieldDescriptors;
import com.zenvavio.transformer.configfiles.XMLFieldDescriptor;
import com.zenvavio.transformer.tbeans.Decider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DeciderInfo 
  extends DGRelatedTBeanInfo
{

  public DeciderInfo()
  {
    super();
  }

  
  /**
   * {@inheritDoc}
   */
  public void init()
  {
    super.init();
  }

  protected void endConstructionImpl(ConfigDecodableDecoder decoder, ConfigDecodable parent)
      throws ConfigFileStructureException
  {
    super.endConstructionImpl(decoder, parent);
    // Passes false, since this class adds no choice-group fields of its own.
    ConfigObject.endConstruction(DeciderInfoDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptors(),
                                 DeciderInfoDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptorsOffset(), false,
                                 this);
  }
  

  private static class DeciderInfoDescriptorsHolder
  {
    private static final DescriptorsContainer DESCRIPTORS_CONTAINER =
        new DescriptorsContainer(DeciderInfo.class,
                                 DGRelatedTBeanInfo.getDGRelatedTBeanInfoDescriptors(),
                                 makeDeciderInfoDescriptors(),
                                 null);
  }

  /**
   * No fields are added beyond those of DGRelatedTBeanInfo, so the list is always empty.
   */
  private static Collection<XMLFieldDescriptor> makeDeciderInfoDescriptors()
  {
    List<XMLFieldDescriptor> l = new ArrayList<XMLFieldDescriptor>();
    
    
    


    return l;
  }

  protected static OrderedXMLFieldDescriptors getDeciderInfoDescriptors()
  {
    return DeciderInfoDescriptorsHolder.DESCRIPTORS_CONTAINER.getDescriptors();
  }

  protected OrderedXMLFieldDescriptors getDescriptors()
  {
    return getDeciderInfoDescriptors();
  }
  

  
  /**
   * The superclass of this TBeanInfo's TBean.
   *
   * @return the superclass of this TBeanInfo's TBean.
   */
  public Class getSuperClass()
  {
    return Decider.class;
  }

  /** Add the metapropery {@link DeciderCall#RENDERING_METAPROPERTY_NAME}
   *  to the array of metaproperties inherited from the superclass of TBeans.
   *
   * @return an array of PropertyDefinitions for the metaproperties specific to this class of TBeans
   */
  protected PropertyDefinition[] getAdditionalMetaPropertyDefinitions()
  {
    // Each Decider gets the Rendering metaproperty in addition to those inherited from the TBean
    // superclass.
    return new PropertyDefinition[] { RENDERING_METAPROPERTY_DEFINITION };
  }

  /**
   * Built once when the class loads, so every Decider shares this single definition instance.
   */
  public static final PropertyDefinition RENDERING_METAPROPERTY_DEFINITION =
      DeciderCall.getRenderingMetapropertyDefinition();

  /** Returns canonical file name for this object file
   *
   * @return canonical file name for this object file
   */
  public String getCanonicalConfigFileName()
  {
    // The file name is derived from the Functions and Deciders groups, placing each Decider's file
    // under that group path.
    return ConfigFileNamerUtils.getConfigFileNameForGroupRelated(this, GroupName.FUNCTIONS,
                                                                GroupName.DECIDERS);
  }
}
