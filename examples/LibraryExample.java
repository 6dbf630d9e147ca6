import com.ellaria.translator.api.ParsedMessage;
import com.ellaria.translator.api.TranslatorProject;

import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Loads a project jar through the library and, if that succeeds, lists its keys and parses one
 * message. Prints each step it reaches; a step that fails prints its exception and its causes.
 *
 * Usage: java -cp "$CP" examples/LibraryExample.java [project jar] [message key] [message]
 * The jar defaults to target/sample-project.jar (built by examples/build-sample-jar.sh).
 */
public class LibraryExample {

    public static void main(String[] args) throws Exception {
        String jar = args.length > 0 ? args[0] : "target/sample-project.jar";
        String messageKey = args.length > 1 ? args[1] : null;
        // With no third argument the message parsed is the empty string, not null.
        String message = args.length > 2 ? args[2] : "";

        TranslatorProject project;
        System.out.println("Loading project jar " + jar);
        // The stream is closed as soon as the constructor returns or throws, so the project is
        // only used after its input is closed.
        try (InputStream in = new FileInputStream(jar)) {
            project = new TranslatorProject(in);
        } catch (Exception e) {
            report("Project not loaded", e);
            System.exit(1);
            // System.exit does not return normally, but this return lets the compiler treat
            // project as definitely assigned below.
            return;
        }
        System.out.println("Project loaded: " + project.getProjectInformation().getName()
                + " " + project.getProjectInformation().getVersion());
        System.out.println("Message keys: " + project.getMessageKeys());
        System.out.println("Validation rule set keys: " + project.getValidationRuleSetKeys());
        System.out.println("Enrichment rule set keys: " + project.getEnrichmentRuleSetKeys());
        System.out.println("Condition keys: " + project.getConditionKeys());
        System.out.println("Mapping keys: " + project.getMappingKeys());

        // Without a message key only the loading and the key lists are shown.
        if (messageKey == null) {
            return;
        }
        System.out.println("Parsing with " + messageKey + ": " + message);
        try {
            ParsedMessage parsed = project.parseMessage(message, messageKey);
            System.out.println("Parsing errors: " + parsed.getParsingErrors());
            System.out.println(parsed.serialize());
        } catch (Exception e) {
            report("Message not parsed", e);
            System.exit(1);
        }
    }

    private static void report(String what, Throwable e) {
        System.out.println(what + ": " + e);
        for (Throwable cause = e.getCause(); cause != null; cause = cause.getCause()) {
            System.out.println("  caused by: " + cause);
        }
    }
}
