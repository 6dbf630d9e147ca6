/*
 * Records who produced a configuration file and how: the translator and transformer program names,
 * version and build numbers, and the user, host, timestamp and checksum of the last change. New
 * instances take their version and build numbers from RuntimeBuildInfo. The update method
 * refreshes the translator values together with the last-change user, host and time. Several
 * getters come in pairs that read the same field, such as getVersionNumber and
 * getTranslatorVersionNumber. The static getEndOfPrologIndex locates where a prolog ends inside
 * raw file text.
 */
package com.ellaria.translator.configfiles.prolog.model;

import com.zenvavio.build.VersionNumber;
import com.zenvavio.environment.TraceEnv;
import com.zenvavio.interfaces.Clock;
import com.zenvavio.transformer.RuntimeBuildInfo;
import com.zenvavio.transformer.configfiles.ConfigUpdater;
import com.zenvavio.util.CalendarUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.time.LocalDateTime;
import java.time.ZoneId;

import org.apache.commons.lang3.NotImplementedException;

public class Prolog
{
   /**
    * Sentinel program name; isSpecified treats a prolog as unspecified only while
    * translatorProgram still equals this value.
    */
   public static final String UNSPECIFIED_PROGRAM_VALUE = "Undefined";

   /**
    * When set, update uses this name for lastModHost instead of asking the network stack for the
    * local host name.
    */
   private String     localHostName = null;
   private String     versionControlID;
   private String     translatorProgram              = UNSPECIFIED_PROGRAM_VALUE;
   private VersionNumber   translatorVersionNumber;
   private String     translatorBuildNumber;
   private String     transformerProgram             = UNSPECIFIED_PROGRAM_VALUE;
   private VersionNumber   transformerVersionNumber;
   /**
    * Defaults to the string -1 until a setter or the copy constructor replaces it.
    */
   private String     transformerBuildNumber         = "-1";

   private String     lastModUser;
   private String     lastModHost;
   private String     lastModTimestamp;
   private String     lastModChecksum;



   /**
    * translatorProgram and transformerProgram keep their Undefined initial value, so a new prolog
    * reports isSpecified as false until a program is set.
    */
   public Prolog()
   {
      this.translatorVersionNumber =   RuntimeBuildInfo.getInstance().getVersionNumber();
      this.translatorBuildNumber   =   RuntimeBuildInfo.getInstance().getBuildNumber();
      this.transformerVersionNumber=   RuntimeBuildInfo.getInstance().getTransformerVersionNumber();
   }

   /**
    * A null src gives the same state as the no-argument constructor. Otherwise the version numbers
    * are wrapped in new VersionNumber objects and the remaining fields are copied as they are.
    */
   public Prolog(Prolog src)
   {
      if (src == null)
      {
         this.translatorVersionNumber =   RuntimeBuildInfo.getInstance().getVersionNumber();
         this.translatorBuildNumber   =   RuntimeBuildInfo.getInstance().getBuildNumber();
         this.transformerVersionNumber=   RuntimeBuildInfo.getInstance().getTransformerVersionNumber();
      }

      else
      {
         this.localHostName = src.localHostName;
         this.versionControlID = src.versionControlID;
         this.translatorProgram = src.translatorProgram;
         this.translatorVersionNumber = new VersionNumber(src.translatorVersionNumber);
         this.translatorBuildNumber = src.translatorBuildNumber;
         this.transformerProgram = src.transformerProgram;
         this.transformerVersionNumber = new VersionNumber(src.transformerVersionNumber);
         this.transformerBuildNumber = src.transformerBuildNumber;
         this.lastModHost = src.lastModHost;
         this.lastModUser = src.lastModUser;
         this.lastModTimestamp = src.lastModTimestamp;
         this.lastModChecksum = src.lastModChecksum;
      }
   }

   public VersionNumber getVersionNumber()
   {
      return translatorVersionNumber;
   }

   public String getBuildNumber()
   {
      return translatorBuildNumber;
   }

   public String getTimestamp()
   {
      return lastModTimestamp ;
   }

   public String getHost()
   {
      return lastModHost;
   }

   public String getChecksum()
   {
      return lastModChecksum;
   }

   /**
    * Maps null to an empty string, unlike setLastModChecksum, which stores null as given.
    */
   public void setChecksum(String aValue)
   {
      lastModChecksum = aValue == null? "" : aValue;
   }

   public String getProgram()
   {
      return translatorProgram;
   }

   /**
    * Maps null to an empty string; since that differs from Undefined, setProgram(null) makes
    * isSpecified return true.
    */
   public void setProgram(String aValue)
   {
      translatorProgram = aValue == null? "" : aValue;
   }

   /**
    * Find the index just past the end of the prolog in this file.
    *
    * @param content
    *           The content of the file
    * @return index just after the end of prolog string or -1
    */
   public static int getEndOfPrologIndex(String content)
   {
      // Only the first closing tag counts. For content <Prolog>x</Prolog>rest the tag starts at 9
      // and is 9 characters long, so 18 is returned, the index of the r. With no tag, -1 is
      // returned, and null content throws NullPointerException.
      int offset = content.indexOf("</Prolog>");
      if (offset != -1)
         offset += "</Prolog>".length();

      return offset;
   }

   /**
    * Stamps the prolog with the running translator and the current user, host and time. A null
    * what keeps the current translatorProgram. Transformer fields and the checksum are left
    * unchanged.
    */
   public void update( ConfigUpdater what )
   {
      RuntimeBuildInfo rbi = RuntimeBuildInfo.getInstance();

      if ( what != null )
      {
         translatorProgram = what.getUpdateDescription();
      }

      translatorVersionNumber = rbi.getVersionNumber();
      translatorBuildNumber = rbi.getBuildNumber();
      lastModUser = System.getProperty("user.name");
      // Takes the host from the localHostName field, or looks up the local host when it is not set.
      lastModHost = getLocalHostName() != null ? getLocalHostName() : lookUpLocalHostName();
      // Converts the Clock instant from TraceEnv to a local date-time in the system default zone
      // before formatting, so the stored text carries no zone.
      lastModTimestamp = LocalDateTime.ofInstant(TraceEnv.get(Clock.class).getCurrentTime(), ZoneId.systemDefault()).format(CalendarUtils.FORMATTER_DATE_DMY_TIME_WITH_SLASH);
   }

   /**
    * Has the program of this Prolog been specified?
    */
   public boolean isSpecified()
   {
      return !UNSPECIFIED_PROGRAM_VALUE.equals(translatorProgram);
   }

   /**
    * Always throws NotImplementedException, so any implicit string conversion of a prolog fails.
    */
   @Override
   public String toString()
   {
      throw new NotImplementedException("Prolog to string is not implemented");
   }

   public String getLocalHostName()
   {
      return localHostName;
   }

   /**
    * Returns null when the local host name cannot be resolved, and update then stores that null as
    * lastModHost.
    */
   private static String lookUpLocalHostName()
   {
      try
      {
         return InetAddress.getLocalHost().getHostName();
      }
      catch (UnknownHostException e)
      {
         return null;
      }
   }

   public String getVersionControlID()
   {
      return versionControlID;
   }

   public String getTranslatorProgram()
   {
      return translatorProgram;
   }

   public VersionNumber getTranslatorVersionNumber()
   {
      return translatorVersionNumber;
   }

   public String getTranslatorBuildNumber()
   {
      return translatorBuildNumber;
   }

   public String getTransformerProgram()
   {
      return transformerProgram;
   }

   public VersionNumber getTransformerVersionNumber()
   {
      return transformerVersionNumber;
   }

   public String getTransformerBuildNumber()
   {
      return transformerBuildNumber;
   }

   public String getLastModUser()
   {
      return lastModUser;
   }

   public String getLastModHost()
   {
      return lastModHost;
   }

   public String getLastModTimestamp()
   {
      return lastModTimestamp;
   }

   public String getLastModChecksum()
   {
      return lastModChecksum;
   }

   
   public void setLocalHostName(String localHostName)
   {
      this.localHostName = localHostName;
   }

   public void setVersionControlID(String versionControlID)
   {
      this.versionControlID = versionControlID;
   }

   public void setTranslatorProgram(String translatorProgram)
   {
      this.translatorProgram = translatorProgram;
   }

   public void setTranslatorVersionNumber(VersionNumber translatorVersionNumber)
   {
      this.translatorVersionNumber = translatorVersionNumber;
   }

   public void setTranslatorBuildNumber(String translatorBuildNumber)
   {
      this.translatorBuildNumber = translatorBuildNumber;
   }

   public void setTransformerProgram(String transformerProgram)
   {
      this.transformerProgram = transformerProgram;
   }

   public void setTransformerVersionNumber(VersionNumber transformerVersionNumber)
   {
      this.transformerVersionNumber = transformerVersionNumber;
   }

   public void setTransformerBuildNumber(String transformerBuildNumber)
   {
      this.transformerBuildNumber = transformerBuildNumber;
   }

   public void setLastModUser(String lastModUser)
   {
      this.lastModUser = lastModUser;
   }

   public void setLastModHost(String lastModHost)
   {
      this.lastModHost = lastModHost;
   }

   public void setLastModTimestamp(String lastModTimestamp)
   {
      this.lastModTimestamp = lastModTimestamp;
   }

   public void setLastModChecksum(String lastModChecksum)
   {
      this.lastModChecksum = lastModChecksum;
   }
}
