/*
 * Base for library containers whose entries sit under an optional name prefix, such as a jar whose
 * manifest declares one. It parses a "Prolog" entry lazily on first use to supply the transformer
 * version and encoding. It also loads earmark information on a background thread.
 * initializeEarmarkingInformationLoading must run before getEarmarkingInformation, or that call
 * throws IllegalStateException. Subclasses supply file reading, manifest attributes, the artifact
 * name, the content provider and refresh checking.
 */
package com.zenvavio.transformer.configfiles;

import com.ellaria.translator.configfiles.prolog.model.LibraryProlog;
import com.ellaria.translator.configfiles.prolog.xml.LibraryPrologParser;
import com.ellaria.translator.earmarking.EarmarkInformation;
import com.ellaria.translator.earmarking.EarmarkingCalculationException;
import com.ellaria.translator.earmarking.EarmarkingDisabledException;
import com.ellaria.translator.earmarking.EarmarkingIgnoredException;
import com.ellaria.translator.earmarking.EarmarkingRuntimeException;
import com.ellaria.translator.licensing.IRuntimeLicenceControl;
import com.ellaria.translator.licensing.IllegalLicenceException;
import com.zenvavio.build.VersionNumber;
import com.zenvavio.environment.TraceEnv;
import com.zenvavio.transformer.logging.TApplicationLogEntry;

import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.jar.Attributes;

/**
 * A base class for zip or jar files.
 * @see ArchiveEntry
 * @see ArchiveFile
 */
public abstract class Archive extends MultiFileContainer implements RootContainer
{
  public static final String LIB_PROLOG_ENCODING = "UTF8";
  public static final Attributes.Name PREFIX_ATTRIBUTE_NAME = new Attributes.Name("Prefix");
  public static final Attributes.Name PROJECT_KEY_ATTRIBUTE_NAME = new Attributes.Name("ProjectKey");
  public static final Attributes.Name SERVICE_ROLE_ATTRIBUTE_NAME = new Attributes.Name("ServiceRole");
  public static final String REDIRECT_TO_PREFIX = "<<Redirect to Prefix>>";

  private LibraryProlog libraryProlog;
  /**
   * Set after the first read attempt whether it succeeded or not, so a missing or malformed Prolog
   * is not read again on every call.
   */
  private boolean prologInitialized;
  private UpgradeAction upgradeBehaviour = UpgradeAction.IGNORE;
  private String prefix;


  /**
   * Starts as a finished future holding null, which getEarmarkingInformation treats as never
   * having been initialized.
   */
  private CompletableFuture<EarmarkInformation> earmarkInformation = CompletableFuture.completedFuture(null);
  private String unusableErrorMessage;
  private String warningMessage;

  // Explicitly suppress visibility
  protected Archive ()
  {
    isLibrary = true;
    setSeparator ('\0');
  }



    // setPrefix (visible to sub-classes only)
  protected void setPrefix (String prefix)
  {
    this.prefix = prefix;

  }

    // getPrefix
  public String getPrefix ()
  {
    return (prefix);
  }


    // setUnusable
  public void setUnusable (String errorMessage)
  {
    unusableErrorMessage = errorMessage;
  }


    // getUnusableErrorMessage
  public String getUnusableErrorMessage ()
  {
    return (unusableErrorMessage);
  }


    // setWarningMessage
  public void setWarningMessage (String warningMessage)
  {
    this.warningMessage = warningMessage;
  }


    // getWarningMessage
  public String getWarningMessage ()
  {
    return (warningMessage);
  }



    // prependPrefix
  protected String prependPrefix (String unprefixedName)
  {
    return (prependPrefix (unprefixedName, prefix));
  }


    // prependPrefix
  public static String prependPrefix (String unprefixedName, String prefix)
  {
    // With prefix "lib/a" and name "X" the result is "lib/a/X"; with a null prefix the name comes
    // back unchanged.
    if (prefix == null)
      return (unprefixedName);

    return (prefix + '/' + unprefixedName);
  }



    // removePrefix
  protected String removePrefix (String fileName)
  {
    if (prefix == null)
      return (fileName);

    // Reverses prependPrefix: for "lib/a/X" with prefix "lib/a", the substring starts one past the
    // prefix to skip the slash, giving "X". Names outside the prefix give null, which findContents
    // uses to skip them.
    if (fileName.startsWith (prefix))
      return (fileName.substring (prefix.length () + 1));

    return (null);
  }



    // getProlog
  public LibraryProlog getProlog ()
  {
    if (!prologInitialized)
    {
      byte[] prologByte = null;

      // A read failure is swallowed; prologByte stays null and getProlog then returns null.
      try
      {
        prologByte = readBinaryFile ("Prolog");
      }
      catch (ConfigFileIOException e)
      {
      }

      if (prologByte != null)
        try
        {
          String libraryPrologTxt = new String(prologByte, StandardCharsets.UTF_8);
          libraryProlog = new LibraryPrologParser ().createLibraryProlog(libraryPrologTxt);
        }
        catch (ConfigFileStructureException e)
        {
          String errorMessage = "Error in LibraryProlog for " + getFileName () + "\n" +
              e.getMessage ();

          // A parse error is logged, not thrown, so libraryProlog stays null and callers fall back
          // to defaults.
          TransformerEnv.logError (new TApplicationLogEntry (errorMessage));
        }

      prologInitialized = true;
    }

    return (libraryProlog);
  }


    // getTransformerVersionNumber
  public VersionNumber getTransformerVersionNumber ()
  {
    // Called for its side effect so that the field below is initialized; with no prolog the
    // assumed prolog version is used.
    getProlog ();

    return (libraryProlog == null) ? ConfigFile.getTransformerAssumedPrologVersion () :
      libraryProlog.getTransformerVersionNumber ();
  }

    // getUpgradeBehaviour
  public UpgradeAction getUpgradeBehaviour ()
  {
    return (upgradeBehaviour);
  }


    // setUpgradeBehaviour
  public void setUpgradeBehaviour (UpgradeAction behaviour)
  {
    upgradeBehaviour = behaviour;
  }


    // getEncoding
  public String getEncoding ()
  {
    getProlog ();

    return (libraryProlog == null) ? null : libraryProlog.getEncoding ();
  }


    // writeBinaryFile
  public FileStatus writeBinaryFile (String fileName, byte[] bytes)
  {
    // Archives are read-only; every write is rejected.
    throw new UnsupportedOperationException ();
  }

    // initializeEarmarkingInformationLoading
  public void initializeEarmarkingInformationLoading()
  {
    // For these library prefixes the future fails with EarmarkingIgnoredException instead of
    // computing anything. The failure is surfaced through get() and unwrapped in
    // getEarmarkingInformation.
    if (Project.STDLIB_PREFIX.equals(getPrefix()) ||
        Project.CURRENCYLIB_PREFIX.equals(getPrefix()) ||
        "com/ellaria/translator/camellib".equals(getPrefix()))
      earmarkInformation = CompletableFuture.supplyAsync(() -> {
        // don't compute earmarking information for std lib
        throw new CompletionException(new EarmarkingIgnoredException(EarmarkInformation.ERR_EARMARK_NOT_PRESENT));
      });
    else
      earmarkInformation = CompletableFuture.supplyAsync(() -> {
        try
        {
          return loadEarmarkingInformation();
        } catch (EarmarkingDisabledException | EarmarkingCalculationException e)
        {
          // A Supplier cannot throw checked exceptions, so they are wrapped; get() reports the
          // wrapped exception as the cause of an ExecutionException.
          throw new CompletionException(e);
        }
      });
  }

  private EarmarkInformation loadEarmarkingInformation() throws EarmarkingDisabledException, EarmarkingCalculationException
  {
    Attributes manifestAttributes = getManifestAttributes();
    // The admin public key from the runtime licence control is handed to EarmarkInformation
    // together with the manifest attributes.
    PublicKey publicKey = TraceEnv.get(IRuntimeLicenceControl.class).getAdminPublicKey();

    return new EarmarkInformation(getArtifactName(),
        manifestAttributes,
        () -> readBinaryFile("_HASHED_FILE_LIST"),
        getArtifactContentProvider(),
        publicKey);
  }


  public EarmarkInformation getEarmarkingInformationNow() throws EarmarkingDisabledException, EarmarkingIgnoredException, EarmarkingCalculationException, IllegalLicenceException
  {
    // Non-blocking variant: null means loading is still running. If loading was never started, the
    // default future is already done, so this call throws IllegalStateException too.
    if (earmarkInformation.isDone())
    {
      return getEarmarkingInformation();
    }
    return null;
  }

  public EarmarkInformation getEarmarkingInformation() throws EarmarkingDisabledException, EarmarkingIgnoredException, EarmarkingCalculationException, IllegalLicenceException
  {
    try
    {
      // get() blocks until the background load has finished.
      if (earmarkInformation.get() == null)
      {
        throw new IllegalStateException("Before retrieving EarmarkInformation, it should be initialized");
      }
      return earmarkInformation.get();
    } catch (ExecutionException e)
    {
      // The cause is the exception thrown inside the supplier, so the earmarking exceptions are
      // rethrown with their original checked types.
      if (e.getCause() != null)
      {
        if (e.getCause() instanceof EarmarkingDisabledException)
        {
          throw (EarmarkingDisabledException)e.getCause();
        }
        if (e.getCause() instanceof EarmarkingIgnoredException)
        {
          throw (EarmarkingIgnoredException) e.getCause();
        }
        if (e.getCause() instanceof EarmarkingCalculationException)
        {
          throw (EarmarkingCalculationException) e.getCause();
        }
        if (e.getCause() instanceof IllegalLicenceException)
        {
          throw (IllegalLicenceException) e.getCause();
        }
        // Any other failure becomes an unchecked IllegalStateException.
        throw new IllegalStateException(e.getCause());
      }
      throw new IllegalStateException(e);
    } catch (InterruptedException e)
    {
      // Restores the interrupt flag before turning the interruption into an unchecked exception.
      Thread.currentThread().interrupt();
      throw new EarmarkingRuntimeException(e);
    }
  }

  // checkForRefresh
  abstract void checkForRefresh ();
  /**
   * Hooks used by loadEarmarkingInformation, which runs on a background thread.
   */
  public abstract String getArtifactName();
  public abstract EarmarkInformation.ArtifactContentProvider getArtifactContentProvider();
  public abstract Attributes getManifestAttributes() throws EarmarkingCalculationException;
}
