/*
 * Lists every file under one directory tree and writes the names, one per line, to a text file.
 * main builds an instance, and the constructor does all the work in order: parseArgs fills the
 * three fields from the command line, FileUtils.getDirectoryListing collects names recursively,
 * and each name is printed to the output file. Names are relative to the listed directory and use
 * '/' between levels, for example "sub/a.txt".
 */
package com.zenvavio.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * A simple utility that can be used to generate a list of all files in a directory.
 * Output is written to a file in the specified output directory.
 */
public class GenerateFileList {
    private static final String ARGUMENT_OUTPUT_DIR = "--outputDir";
    private static final String ARGUMENT_OUTPUT_FILE = "--outputFile";
    private static final String ARGUMENT_DIRECTORY = "--dir";

    private String _outputDir;
    private String _listDir;
    private String _outputFile;

    /**
     * parseArgs must run first, because every field used below is set only there.
     */
    private GenerateFileList(String[] args) throws IOException {
        parseArgs(args);
        File listDirFile = new File(_listDir);
        String[] contents = FileUtils.getDirectoryListing(listDirFile, true);
        // getDirectoryListing returns null only when the directory does not exist.
        if (contents == null) {
            throw new IllegalStateException("The directory to be listed was not found, " + listDirFile);
        }
        // FileWriter does not create the output directory, so it must already exist or opening the
        // writer throws.
        File f = new File(_outputDir, _outputFile);
        PrintWriter bw = new PrintWriter(new FileWriter(f));
        for (String content : contents) {
            bw.println(content);
        }
        bw.flush();
        bw.close();
        System.out.println("Directory listing written to " + f.getAbsolutePath());
    }

    public static void main(String[] args) throws IOException {
        new GenerateFileList(args);
    }

    private static void showUsage() {
        StringBuilder sb = new StringBuilder();
        sb.append("Usage: ").append(GenerateFileList.class.getName()).append(" ");
        sb.append(ARGUMENT_DIRECTORY).append(" directory_to_list ");
        sb.append(ARGUMENT_OUTPUT_DIR).append(" output_directory ");
        sb.append(ARGUMENT_OUTPUT_FILE).append(" list_file_name");
        System.out.println(sb.toString());
        // Ends the JVM with status -1, so a missing or unknown option never reaches the listing
        // code.
        System.exit(-1);
    }

    private void parseArgs(String[] args) {
        int i = 0;
        while (i < (args.length)) {
            // A recognised flag takes the next argument as its value, as in "--dir src --outputDir
            // out --outputFile list.txt", while arguments that do not start with "--" are skipped.
            String arg = args[i++];
            if (arg.startsWith("--")) {
                if (ARGUMENT_DIRECTORY.equals(arg)) {
                    _listDir = args[i++];
                } else if (ARGUMENT_OUTPUT_DIR.equals(arg)) {
                    _outputDir = args[i++];
                } else if (ARGUMENT_OUTPUT_FILE.equals(arg)) {
                    _outputFile = args[i++];
                } else {
                    showUsage();
                }
            }
        }
        // All three options are required.
        if ((_outputDir == null) || (_outputFile == null) || (_listDir == null)) {
            showUsage();
        }
    }
}
