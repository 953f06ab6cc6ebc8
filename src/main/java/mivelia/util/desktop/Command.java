package mivelia.util.desktop;

import mivelia.Constants;
import mivelia.Log;
import mivelia.util.StringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import org.slf4j.Logger;

/**
 * A lightweight Command class for building out subprocess calls.
 * </p><p>
 * A command is composed of a label, an executable, and a list of arguments.
 * Methods are provided to either directly execute the construct via a subprocess,
 * or to assemble the data into a ProcessBuilder.
 */
public class Command {
  /**
   * Label, executable and arguments; the executable is placed before the arguments when a process
   * is built.
   */
  private final String _label;
  private final String _executable;
  private final List<String> _args;

  private boolean _doFinestLogging;

  public Command (final String label, final String executable, String... args) {
    this(label, executable, 
         (args == null ? Collections.emptyList() : Arrays.asList(args)));
  }

  public Command (final String label, final String executable, final List<String> args) {
    _doFinestLogging = true;

    // Label and executable must be non-null; the args list must also be non-null, because it is
    // copied below.
    if (label == null || executable == null)
      throw new NullPointerException();
    _label = Objects.requireNonNull(label);
    _executable = Objects.requireNonNull(executable);
    /*
     * Stored as a copy, so later changes to the caller's list
     * do not affect this command.
     */
    _args = new LinkedList<String>(args);
  }

  public void doFinestLogging (final boolean enabled) {
    _doFinestLogging = enabled;
  }

  public String label () {
    return _label;
  }

  public String executable () {
    return _executable;
  }

  /**
   * Returns the stored list itself, so changes by the caller affect later executions.
   */
  public List<String> args () {
    return _args;
  }

  public ProcessBuilder makePB () {
    // Works on a copy, so putting the executable at index 0 never changes _args.
    LinkedList<String> cmdArgs = new LinkedList<>(_args);
    cmdArgs.add(0, _executable);
    ProcessBuilder pb = new ProcessBuilder(cmdArgs);
    return pb;
  }

  /**
   * Starts the process with stderr merged into stdout. Returns null if it cannot start, and does
   * not wait for it.
   */
  public Process exec () {
    final Logger LOGGER = Log.getFor(Log.Cat.SUBPROCESS, "Command");
    LinkedList<String> cmdArgs = new LinkedList<>(_args);
    cmdArgs.add(0, _executable);

    try {
      ProcessBuilder pb = new ProcessBuilder(cmdArgs);
      pb.redirectErrorStream(true);
      // ^ Merges stderr and stdout streams to one output.

      if (_doFinestLogging && LOGGER.isTraceEnabled()) {
        String[] sofarargs = cmdArgs.toArray(new String[0]);
        LOGGER.trace("[{}]! {}", _label, StringUtils.join(sofarargs, " "));
      }
      return pb.start();

    } catch (IOException e) {
      logExecExp(LOGGER, "Failed to start subprocess '" + _label + "'", e);
      return null;
    }
  }

  /**
   * Executes the command, discarding its output lines (stdout and stderr
   * merged); they are only trace-logged when finest logging is enabled.
   * @return the exit code, or -1 if the process could not be started or
   * had not exited yet.
   */
  public int execute () {
    return executeImpl(null);
  }

  /**
   * Executes the command, adding each non-blank trimmed output line
   * (stdout and stderr merged) to the data list.
   * @param data receives lines from the program's output
   * @return the exit code, or -1 if the process could not be started or
   * had not exited yet.
   */
  public int execute (final List<String> data) {
    return executeImpl((data != null ? data::add : null));
  }

  /**
   * Executes the command, printing each non-blank trimmed output line
   * (stdout and stderr merged) to the data stream.
   * @param data receives lines from the program's output
   * @return the exit code, or -1 if the process could not be started or
   * had not exited yet.
   */
  public int execute (final PrintStream data) {
    return executeImpl((data != null ? data::println : null));
  }

  /**
   * The output is read to end of stream before the exit code is taken. Reading fully also keeps a
   * chatty process from blocking on a full output pipe.
   */
  private int executeImpl (final Consumer<String> pipeout) {
    final Logger LOGGER = Log.getFor(Log.Cat.SUBPROCESS, Command.class);

    // -1 is what callers see on a start failure or a process that had not exited, so a real exit
    // code of -1 cannot be told apart.
    final int EC_NOPANIC = -1;
    int returnCode = EC_NOPANIC;

    Process p = exec();
    if (p == null)
      return returnCode;
    final Consumer<String> out = (pipeout != null ? pipeout : (s) -> {});

    try( BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream())) ) {
      {
        String line;
        while ((line = br.readLine()) != null) {
          final String TL = line.trim();
          if (TL.length() > 0) {
            if (_doFinestLogging)
              LOGGER.trace("[{}]> {}", _label, TL);
            out.accept(TL);
          }
        }
      }
    } catch (IOException e) {
      logExecExp(LOGGER, "I/O error reading subprocess output", e);
      p.destroy();
    } catch (Exception e) {
      logExecExp(LOGGER, "Callback error reading subprocess output", e);
      p.destroy();
    }

    try {
      // Gives the process 100 ms after its output closes to exit; exitValue throws if it has not.
      Thread.sleep(100L);
      returnCode = p.exitValue();

    } catch (IllegalThreadStateException e) {
      logExecExp(LOGGER, "Process unfinished still!", e);

    } catch (InterruptedException e) {
      logExecExp(LOGGER, "Interrupted while waiting for process exit", e);

    } finally {
      // Runs on every path, so an unfinished process is killed and the result stays -1.
      p.destroy();
    }

    LOGGER.trace("[{}]= {}", _label, returnCode);
    return returnCode;
  }

  private void logExecExp (Logger logger, String message, Throwable e) {
    // Full stack traces appear only in debug mode; otherwise only a short form of the exception is
    // logged.
    if (Constants.isDebug())
      logger.warn(message, e);
    else
      logger.warn("{};  {}", message, Log.d(e));
  }

  @Override
  public String toString () {
    StringBuilder sb = new StringBuilder();
    // Each argument is indexed, e.g. args a and b give "(0)a| (1)b| ".
    for (int i = 0, N = _args.size(); i < N; i++)
      sb.append(String.format("(%d)%s| ", i, _args.get(i)));
    return "Command[name='"+_label+"', exec="+_executable+", args[" + sb.toString() + "]]";
  }
}
