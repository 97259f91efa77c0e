/*
 * Runs the indexing pipeline by passing the same command-line arguments through six subcommands in
 * a fixed order: discover, text, chunk, vocab, embed and import. execute parses the arguments
 * against this command's options and returns 0 early when help was handled. Otherwise perform
 * prepends each subcommand name to the raw array and dispatches it through Main.cliCommand. The
 * first nonzero return code stops the chain and becomes the result, so a later stage runs only
 * after every earlier one returned 0.
 */
package com.cyteto.texto.cli;

import com.cyteto.texto.config.TextoConfig;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * Index command - Run full pipeline.
 * This is a convenience command that runs:
 * discover -> text extraction -> chunking -> vocab -> embedding -> import
 */
public class IndexCommand extends BaseCommand {

	@Override
	public Options createOptions() {
		// Starts from the base options so the shared flags stay available. max-vocab and language
		// have no short form, so they can only be looked up by their long names.
		Options options = super.createOptions();
		options.addOption( "c", "collection", true, "Collection name (required)" );
		options.addOption( "d", "max-depth", true, "Maximum crawl depth for HTTP (default: 2)" );
		options.addOption( "e", "extensions", true, "File extensions to include, comma-separated (default: all files)" );
		options.addOption( null, "max-vocab", true, "Maximum vocabulary size (default: 100000)" );
		options.addOption( null, "language", true, "Language for stopwords: en, de, none (default: en)" );
		return options;
	}

	@Override
	public int execute( String[] args, TextoConfig config, CommandLine commandLine ) throws ParseException {
		// Parses args again against this command's full option set, not the supplied commandLine,
		// so the help check sees the index-specific options.
		Options options = createOptions();
		CommandLine cmd = parseArguments( args, options );

		if ( handleHelp( cmd, options ) ) {
			return 0;
		}

		// The original args are forwarded rather than the parsed ones, so each stage receives
		// every flag the user gave, including flags that only another stage uses.
		return perform( args );
	}

	public int perform( String[] args ) {
		int returnCode = 0;

		// Each stage gets its subcommand name as the first element, followed by the unchanged
		// arguments. For example, {"docs/","-c","kb"} becomes {"discover","docs/","-c","kb"}. A
		// nonzero code returns at once and skips the remaining stages.
		returnCode = Main.cliCommand(makeCommandLine("discover", args));
		if (returnCode != 0) {
			return returnCode;
		}
		returnCode = Main.cliCommand(makeCommandLine("text", args));
		if (returnCode != 0) {
			return returnCode;
		}
		returnCode = Main.cliCommand(makeCommandLine("chunk", args));
		if (returnCode != 0) {
			return returnCode;
		}
		returnCode = Main.cliCommand(makeCommandLine("vocab", args));
		if (returnCode != 0) {
			return returnCode;
		}
		returnCode = Main.cliCommand(makeCommandLine("embed", args));
		if (returnCode != 0) {
			return returnCode;
		}
		// The import stage's code is returned as it is, so 0 means all six stages returned 0.
		returnCode = Main.cliCommand(makeCommandLine("import", args));
		return returnCode;

	}

	/**
	 * Create command line arguments for a subcommand by prepending it to existing args.
	 */
	private String[] makeCommandLine(String command, String[] args) {
		// Builds a new list of length args.length + 1 and leaves args itself unchanged.
		List<String> argList = new ArrayList<>();
		argList.add(command);
		for (String arg : args) {
			argList.add(arg);
		}
		return argList.toArray(new String[0]);
	}

	/**
	 * Read non-empty, trimmed lines from a sources file.
	 * @throws IOException if the file cannot be read
	 */
	private List<String> readSourcesFile( String filename ) throws IOException {
		// Lines are trimmed before the emptiness test, so whitespace-only lines are dropped too,
		// while order and duplicates are kept. try-with-resources closes the reader even when
		// readLine throws, and the IOException reaches the caller.
		List<String> sources = new ArrayList<>();
		try (BufferedReader reader = new BufferedReader(
				new FileReader(filename))) {
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (!line.isEmpty()) {
					sources.add(line);
				}
			}
		}
		return sources;
	}

	/**
	 * Build discover args with verbose, max-depth, and extensions if present.
	 */
	private String[] buildDiscoverArgs( String[] baseArgs, boolean verbose, CommandLine cmd ) {
		// Sizes the result exactly before filling it: one slot for -v, two for each present option
		// plus its value, and one per leftover argument starting with "--config.". The counting
		// pass and the filling pass must test the same conditions, or idx overruns the array or
		// leaves null slots. Example: baseArgs of length 2, verbose, -d given and one --config.
		// argument gives 2 + 1 + 2 + 1 = 6.
		int extraCount = (verbose ? 1 : 0);
		if ( cmd.hasOption("d") ) extraCount += 2;
		if ( cmd.hasOption("e") ) extraCount += 2;

		String[] allArgs = cmd.getArgs();
		int configCount = 0;
		for ( String arg : allArgs ) {
			if ( arg.startsWith("--config.") ) configCount++;
		}

		String[] result = new String[baseArgs.length + extraCount + configCount];
		// baseArgs stay at the front and keep their positions, and the extra flags follow them.
		System.arraycopy( baseArgs, 0, result, 0, baseArgs.length );
		int idx = baseArgs.length;

		if ( verbose ) result[idx++] = "-v";
		if ( cmd.hasOption("d") ) {
			result[idx++] = "-d";
			result[idx++] = cmd.getOptionValue("d");
		}
		if ( cmd.hasOption("e") ) {
			result[idx++] = "-e";
			result[idx++] = cmd.getOptionValue("e");
		}

		// Only leftover arguments with the "--config." prefix are copied; other leftover arguments
		// are dropped.
		for ( String arg : allArgs ) {
			if ( arg.startsWith("--config.") ) {
				result[idx++] = arg;
			}
		}

		return result;
	}

	/**
	 * Build args with verbose (if present) and any --config. arguments.
	 */
	private String[] buildArgs( String[] baseArgs, boolean verbose, CommandLine cmd ) {
		// Uses the same count-then-fill layout as buildDiscoverArgs but adds only -v and the
		// "--config." arguments.
		int extraCount = (verbose ? 1 : 0);

		String[] allArgs = cmd.getArgs();
		int configCount = 0;
		for ( String arg : allArgs ) {
			if ( arg.startsWith("--config.") ) configCount++;
		}

		String[] result = new String[baseArgs.length + extraCount + configCount];
		System.arraycopy( baseArgs, 0, result, 0, baseArgs.length );
		int idx = baseArgs.length;

		if ( verbose ) result[idx++] = "-v";

		for ( String arg : allArgs ) {
			if ( arg.startsWith("--config.") ) {
				result[idx++] = arg;
			}
		}

		return result;
	}

	/**
	 * Build vocab args with verbose, max-vocab, and language if present.
	 */
	private String[] buildVocabArgs( String[] baseArgs, boolean verbose, CommandLine cmd ) {
		int extraCount = (verbose ? 1 : 0);
		// Both options are checked and written out again under their long names, for example
		// "--max-vocab" followed by "50000".
		if ( cmd.hasOption("max-vocab") ) extraCount += 2;
		if ( cmd.hasOption("language") ) extraCount += 2;

		String[] allArgs = cmd.getArgs();
		int configCount = 0;
		for ( String arg : allArgs ) {
			if ( arg.startsWith("--config.") ) configCount++;
		}

		String[] result = new String[baseArgs.length + extraCount + configCount];
		System.arraycopy( baseArgs, 0, result, 0, baseArgs.length );
		int idx = baseArgs.length;

		if ( verbose ) result[idx++] = "-v";
		if ( cmd.hasOption("max-vocab") ) {
			result[idx++] = "--max-vocab";
			result[idx++] = cmd.getOptionValue("max-vocab");
		}
		if ( cmd.hasOption("language") ) {
			result[idx++] = "--language";
			result[idx++] = cmd.getOptionValue("language");
		}

		for ( String arg : allArgs ) {
			if ( arg.startsWith("--config.") ) {
				result[idx++] = arg;
			}
		}

		return result;
	}

	/**
	 * Build embed args with verbose and vocab-file.
	 */
	private String[] buildEmbedArgs( String[] baseArgs, boolean verbose, CommandLine cmd, String vocabFile ) {
		// The fixed two slots hold "--vocab-file" and vocabFile, which are always appended;
		// vocabFile is stored as given, even when it is null.
		int extraCount = (verbose ? 1 : 0) + 2;

		String[] allArgs = cmd.getArgs();
		int configCount = 0;
		for ( String arg : allArgs ) {
			if ( arg.startsWith("--config.") ) configCount++;
		}

		String[] result = new String[baseArgs.length + extraCount + configCount];
		System.arraycopy( baseArgs, 0, result, 0, baseArgs.length );
		int idx = baseArgs.length;

		if ( verbose ) result[idx++] = "-v";
		result[idx++] = "--vocab-file";
		result[idx++] = vocabFile;

		for ( String arg : allArgs ) {
			if ( arg.startsWith("--config.") ) {
				result[idx++] = arg;
			}
		}

		return result;
	}

	@Override
	protected void printHelp( Options options ) {
		// The generated option table comes from options, but the Required, Optional and example
		// lists below are fixed text that must be kept in line with createOptions by hand.
		HelpFormatter formatter = new HelpFormatter();
		System.out.println( "texto index - Run full pipeline" );
		System.out.println();
		formatter.printHelp( "texto index [options] <input>", options );
		System.out.println();
		System.out.println( "Run the full pipeline: discover -> text extraction -> chunking -> vocab -> embedding -> import" );
		System.out.println( "Creates hybrid search indexes (dense + sparse vectors) by default" );
		System.out.println();
		System.out.println( "Required:" );
		System.out.println( "  <input>           URL, HTML file, or directory" );
		System.out.println( "  -c, --collection  Collection name in Qdrant" );
		System.out.println();
		System.out.println( "Optional:" );
		System.out.println( "  -o, --output      Working directory (default: output)" );
		System.out.println( "  -d, --max-depth   Maximum crawl depth for HTTP (default: 2)" );
		System.out.println( "  -e, --extensions  File extensions to include, comma-separated" );
		System.out.println( "  -v, --verbose     Show detailed output" );
		System.out.println();
		System.out.println( "Sparse Vector Options:" );
		System.out.println( "  --max-vocab       Maximum vocabulary size (default: 100000)" );
		System.out.println( "  --language        Language for stopwords: en, de, none (default: en)" );
		System.out.println();
		System.out.println( "Examples:" );
		System.out.println( "  texto index https://example.com -c my_docs" );
		System.out.println( "  texto index https://example.com -c my_docs -d 3" );
		System.out.println( "  texto index docs/ -c knowledge_base -e md,txt" );
		System.out.println( "  texto index . -c local_files -v" );
		System.out.println( "  texto index docs/ -c kb --language en --max-vocab 50000" );
	}
}
