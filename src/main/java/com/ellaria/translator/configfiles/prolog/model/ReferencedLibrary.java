/*
 * Describes a referenced library as a LibraryProlog plus a root element name, a name, and a
 * location with its type.
 */
package com.ellaria.translator.configfiles.prolog.model;

public class ReferencedLibrary extends LibraryProlog
{

   private String rootElementName;
   private String name;
   private String locationType;
   private String location;

   public ReferencedLibrary(boolean isIncludedLibrary, LibraryProlog libraryProlog)
   {
      super(libraryProlog);
      // Chooses the root element name from the flag: Include when true, Dependency when false.
      this.rootElementName = isIncludedLibrary ? "Include" : "Dependency";
   }

   /**
    * Copies both levels of src; src must not be null, because its fields are read after
    * super(src).
    */
   public ReferencedLibrary(ReferencedLibrary src)
   {
      super(src);
      this.rootElementName = src.rootElementName;
      this.location = src.location;
      this.locationType = src.locationType;
      this.name = src.name;
   }

   public String getRootElementName()
   {
      return rootElementName;
   }

   public String getName()
   {
      return name;
   }

   public String getLocationType()
   {
      return locationType;
   }

   public String getLocation()
   {
      return location;
   }

   public void setRootElementName(String rootElementName)
   {
      this.rootElementName = rootElementName;
   }

   public void setName(String name)
   {
      this.name = name;
   }

   public void setLocationType(String locationType)
   {
      this.locationType = locationType;
   }

   public void setLocation(String location)
   {
      this.location = location;
   }

}
