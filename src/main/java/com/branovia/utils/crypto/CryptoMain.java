package com.branovia.utils.crypto;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.Scanner;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class CryptoMain {

    private static final String PREFIX="E:";

    private String key;
    private String text;

    public static void main(String[] args) throws Exception {

        Options options = buildCliOptions();

        try {
            CommandLine cmdl = new BasicParser().parse(options, args);

            if (cmdl.hasOption("help")) {
                printUsage(options);
                return;
            }

            new CryptoMain().init(cmdl).run();
        } catch (ParseException | IllegalArgumentException ex) {
            System.err.println(ex.getMessage());
            printUsage(options);
        }
    }

    public CryptoMain init(CommandLine args) {
        initKey(args);
        initText(args);
        return this;
    }

    private void initKey(CommandLine args) {
        if (args.hasOption("key") && args.hasOption("file")) {
            throw new IllegalArgumentException("Either <key> of < file> option is expected");
        }

        if (args.hasOption("key")) {
            key = args.getOptionValue("key");
        } else {
            key = readKeyFromFile(args);
        }
    }

    private String readKeyFromFile(CommandLine args) {
        File keyFile;

        if (args.hasOption("file")) {
            keyFile = new File(args.getOptionValue("file"));
        } else {
            keyFile = new File("branovia.secret");
        }



        Properties props = new Properties();
        try (InputStream is = new FileInputStream(keyFile)) {
            props.load(is);
            if (!props.containsKey("secret")) {
                throw new IllegalArgumentException("Property \"secret\" is expected in the key file " + keyFile);
            }

            return props.getProperty("secret");
        } catch (IOException ex) {
            throw new IllegalArgumentException("Failed to load key file: " + keyFile);
        }
    }

    private void initText(CommandLine args) {
        if (args.hasOption("text")) {
            text = args.getOptionValue("text");
        } else {
            text = readText();
        }
    }

    private String readText() {
        String txt;
        System.out.print("Enter a text to encrypt: ");

        if (System.console() != null) {
            txt = String.valueOf(System.console().readPassword());
        } else {
            try (Scanner input = new Scanner(System.in)) {
                txt = input.nextLine();
            }
        }
                
        return txt;
    }

    public void run() throws IOException, ParseException {
        String result = new Obfuscator(key).obfuscate(text);

        System.out.println(String.format("The encrypted value is ('%s' is prefix):\n%s\n", PREFIX, PREFIX + result));
    }

    private static Options buildCliOptions() {
        return new Options()
                .addOption("h", "help", false, "print this message")
                .addOption("k", "key", true, "The secret key value")
                .addOption("f", "file", true, "The full path to property file with secret key (format: secret=[key value] (default: 'branovia.secret')")
                .addOption("t", "text", true, "The text to be encrypted");
    }

    private static void printUsage(Options options) {
        HelpFormatter formatter = new HelpFormatter();
        formatter.printHelp("java -jar [jar_name].jar", options);
    }
}
