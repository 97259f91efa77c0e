/*
 * Entry point that dispatches on the first argument to a command object and returns that command's
 * result as the process exit code. execute waits for Enter when a debug flag is present, strips
 * the command name and loads TextoConfig once. For the chosen command it builds the options,
 * parses the remaining arguments with them and runs the command with the shared config. A missing
 * or unknown command, or any exception, yields 2, and help yields 0. cliCommand runs the same
 * dispatch from arbitrary objects without exiting the JVM.
 */
package com.cyteto.texto.cli;

import com.cyteto.texto.config.ConfigLoader;
import com.cyteto.texto.config.TextoConfig;
import com.cyteto.texto.pack.PackCommand;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Main entry point for the texto CLI
 */
public class Main {

  private static final Logger log = LogManager.getLogger( Main.class );

  public static void main( String[] args ) {
    // System.exit is called only here, so callers that use execute or cliCommand directly keep the
    // JVM running and just receive the code.
    System.exit( execute( args ) );
  }


  public static int execute( String[] args ) {
    // With no arguments there is no command to look up, so usage is printed and 2 returned before
    // args[0] is ever read.
    if( args.length == 0 ) {
      log.error( "Error: No command specified" );
      log.error( "" );
      printUsageLine();
      log.error( "Use 'texto help' for more information" );
      return 2;
    }

    String command = args[0];

    // Check for debug flag anywhere in args
    for( String arg : args ) {
      // Every argument, the command name included, is compared. After the first match,
      // System.in.read blocks until one byte such as Enter arrives, and the loop ends.
      if( arg.equals( "--debug" ) || arg.equals( "-debug" ) ) {
        log.info( "You can now attach a debugger to process: " + ProcessHandle.current().pid() );
        log.info( "Press Enter to continue..." );
        try {
          System.in.read();
        } catch( Exception e ) {
          // Ignore
        }
        break;
      }
    }

    // Drops args[0] so each command parses only its own arguments; a debug flag, if given, stays
    // in this copy.
    String[] commandArgs = new String[args.length - 1];
    System.arraycopy( args, 1, commandArgs, 0, args.length - 1 );

    // Load TextoConfig at startup
    TextoConfig config = ConfigLoader.load();

    try {
      BaseCommand cmd;
      CommandLine cl = null;
      int exitCode = 0;
      Options options = null;

      // Every branch follows the same order: create the command, build its options, parse
      // commandArgs with them, then execute with both the raw arguments and the parsed line.
      switch( command ) {
        case "discover":
          cmd = new DiscoverCommand();
          options = cmd.createOptions();
          cl = cmd.parseArguments( commandArgs, options );
          exitCode = cmd.execute( commandArgs, config, cl );
          break;

        case "text":
          cmd = new TextCommand();
          options = cmd.createOptions();
          cl = cmd.parseArguments( commandArgs, options );
          exitCode = cmd.execute( commandArgs, config, cl );
          break;

        case "chunk":
          cmd = new ChunkCommand();
          options = cmd.createOptions();
          cl = cmd.parseArguments( commandArgs, options );
          exitCode = cmd.execute( commandArgs, config, cl );
          break;

        case "vocab":
          cmd = new VocabCommand();
          options = cmd.createOptions();
          cl = cmd.parseArguments( commandArgs, options );
          exitCode = cmd.execute( commandArgs, config, cl );
          break;

        case "embed":
          cmd = new EmbedCommand();
          options = cmd.createOptions();
          cl = cmd.parseArguments( commandArgs, options );
          exitCode = cmd.execute( commandArgs, config, cl );
          break;

        case "import":
          cmd = new ImportCommand();
          options = cmd.createOptions();
          cl = cmd.parseArguments( commandArgs, options );
          exitCode = cmd.execute( commandArgs, config, cl );
          break;

        case "search":
          cmd = new SearchCommand();
          options = cmd.createOptions();
          cl = cmd.parseArguments( commandArgs, options );
          exitCode = cmd.execute( commandArgs, config, cl );
          break;

        // Several cases share one body to provide aliases, e.g. 'ask' and 'question' both run
        // QuestionCommand.
        case "ask":
        case "question":
          cmd = new QuestionCommand();
          options = cmd.createOptions();
          cl = cmd.parseArguments( commandArgs, options );
          exitCode = cmd.execute( commandArgs, config, cl );
          break;

        case "status":
          cmd = new StatusCommand();
          options = cmd.createOptions();
          cl = cmd.parseArguments( commandArgs, options );
          exitCode = cmd.execute( commandArgs, config, cl );
          break;

        case "conversation":
        case "conv":
          cmd = new ConversationCommand();
          options = cmd.createOptions();
          cl = cmd.parseArguments( commandArgs, options );
          exitCode = cmd.execute( commandArgs, config, cl );
          break;

        case "llmchat":
          cmd = new ChatCommand();
          options = cmd.createOptions();
          cl = cmd.parseArguments( commandArgs, options);
          exitCode = cmd.execute( commandArgs, config, cl);
          break;

        case "agent":
        case "agentconv":
          cmd = new AgentConversationCommand();
          options = cmd.createOptions();
          cl = cmd.parseArguments( commandArgs, options );
          exitCode = cmd.execute( commandArgs, config, cl );
          break;

        case "ingest":
          cmd = new IngestCommand();
          options = cmd.createOptions();
          cl = cmd.parseArguments( commandArgs, options );
          exitCode = cmd.execute( commandArgs, config, cl );
          break;

        case "pack":
          // PackCommand comes from another package and is held in its own variable, but it is
          // driven through the same three calls.
          PackCommand packCmd = new PackCommand();
          options = packCmd.createOptions();
          cl = packCmd.parseArguments( commandArgs, options );
          exitCode = packCmd.execute( commandArgs, config, cl );
          break;

        case "clean":
          cmd = new CleanCommand();
          options = cmd.createOptions();
          cl = cmd.parseArguments( commandArgs, options );
          exitCode = cmd.execute( commandArgs, config, cl );
          break;

        case "help":
        case "-h":
        case "--help":
          // Help prints only the command list and leaves exitCode at 0.
          printUsageLine();
          break;

        default:
          log.error( "Error: Unknown command: " + command );
          log.error( "" );
          printUsageLine();
          log.error( "Use 'texto help' for more information" );
          // An unknown command is treated as a usage error with the same code 2 as a missing
          // command.
          exitCode = 2;
      }

      return exitCode;

    } catch( Exception e ) {
      // Any exception from parsing or running a command ends up here: its message is logged, the
      // stack trace is printed to standard error, and 2 is returned.
      log.error( "Error: " + e.getMessage() );
      e.printStackTrace();
      return 2;
    }
  }

  /**
   * Lets code call the CLI with mixed values, e.g. cliCommand("import", "docs.site", "-b", 50)
   * runs execute with {"import", "docs.site", "-b", "50"}.
   */
  public static int cliCommand( Object ... args ) {
    return execute( makeArgs( args ) );
  }

  public static String[] makeArgs( Object[] args ) {
    List<String> list = new ArrayList<>();
    for( var arg : args ) {
      // String concatenation turns every element into text, so numbers become their decimal form
      // and a null element becomes "null".
      list.add( "" + arg );
    }
    return list.toArray( new String[0] );
  }


  private static void printUsageLine() {
    log.error( "Usage: texto <command> [options]" );
    log.error( "" );
    log.error( "Commands: ingest : discover > text > chunk > vocab > embed > import | search | ask | conversation | llmchat | agent | pack | status | clean | help" );
  }
}
