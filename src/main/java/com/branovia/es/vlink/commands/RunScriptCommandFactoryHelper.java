/*
 * Turns the script carried by a VlinkCommand into a RunScript protobuf builder.
 * createRunScriptBuilder takes the ScriptToRun and builds a command line from its trimmed name and
 * arguments. It packs each content entry as a file buffer, copies the scheduler timing, and takes
 * the output cap from SystemConfig. Environment variables become a string dictionary of custom
 * arguments. The builder is returned unbuilt.
 */
package com.branovia.es.vlink.commands;

import com.google.protobuf.ByteString;
import com.branovia.config.VagentConfig.Dict;
import com.branovia.config.VagentConfig.ExternalRunnable;
import com.branovia.config.VagentConfig.ExternalRunnable.CmdLine;
import com.branovia.config.VagentConfig.ExternalRunnable.File;
import com.branovia.config.VagentConfig.ExternalRunnable.Scheduler;
import com.branovia.config.VagentConfig.Pair;
import com.branovia.config.VagentConfig.Variant;
import com.branovia.es.config.SystemConfig;
import com.branovia.es.data.ScriptScheduler;
import com.branovia.es.data.ScriptToRun;
import com.branovia.es.data.VlinkCommand;
import com.branovia.vlink.VlinkProtocol.Command.RunScript;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;

import org.springframework.stereotype.Component;

@Component
public class RunScriptCommandFactoryHelper {
  public RunScript.Builder createRunScriptBuilder(VlinkCommand vlinkCommand) {

    RunScript.Builder runScriptBuilder = RunScript.newBuilder();
    ScriptToRun scriptToRun = vlinkCommand.getScriptToRun(true);
    ScriptScheduler scriptScheduler = scriptToRun.getScheduler();

    String cmdArgs = getScriptCmdArgs(scriptToRun);
    String scripName = getScriptName(scriptToRun);

    CmdLine cmdLine = CmdLine.newBuilder().setArgs(cmdArgs).setFileToRun(scripName).build();

    List<File> files = extractFiles(scriptToRun);

    // Count, first delay, interval and timeout are copied as they are, with no range checks here.
    Scheduler scheduler = Scheduler.newBuilder()
        .setCountTimes(scriptScheduler.getNumberOfExecutions())
        .setFirstRunDelaySec(scriptScheduler.getFirstDelayInSec())
        .setIntervalSec(scriptScheduler.getIntervalInSec()).setTimeoutSec(scriptScheduler.getTimeoutInSec()).build();

    long maxOutputLength = SystemConfig.getInstance().getScriptsMaxOutputLength(4000L);

    // A new random UUID is drawn on each call, so two builds from the same command carry different
    // UIDs.
    ExternalRunnable scriptBuilder = ExternalRunnable.newBuilder().setUID(UUID.randomUUID().toString())
        .setCmdline(cmdLine).addAllFiles(files).setScheduler(scheduler).setMaxOutputBytes(maxOutputLength).build();
    Dict.Builder dict = constructDict(scriptToRun);
    runScriptBuilder.setRunnable(scriptBuilder).setCustomArgs(dict);

    // export unmanaged prop to Vlink
    runScriptBuilder.setUnmanagedTask(scriptToRun.getUnmanagedTask());

    return runScriptBuilder;
  }

  private List<File> extractFiles(ScriptToRun scriptToRun) {
    List<File> files = new ArrayList<>();

    // One builder is reused for every entry: each build() yields an immutable message, and both
    // filename and buffer are overwritten per entry, so nothing carries over from the previous
    // file.
    File.Builder builder = File.newBuilder();
    for (Entry<String, byte[]> file : scriptToRun.getContent().entrySet()) {
      // ByteString.copyFrom copies the array, so later changes to the map's byte arrays do not
      // reach the message.
      files.add(builder.setFilename(file.getKey()).setBuffer(ByteString.copyFrom(file.getValue())).build());
    }
    return files;
  }

  private String getScriptName(ScriptToRun scriptToRun) {
    // A null name becomes an empty string; otherwise surrounding whitespace is stripped, e.g. "
    // run.sh " gives "run.sh".
    return scriptToRun.getName() != null ? scriptToRun.getName().trim() : "";
  }

  private String getScriptCmdArgs(ScriptToRun scriptToRun) {
    return scriptToRun.getCmdArgs() != null ? scriptToRun.getCmdArgs().trim() : "";
  }

  private Dict.Builder constructDict(ScriptToRun scriptToRun) {
    Dict.Builder dict = Dict.newBuilder();
    Map<String, String> envVars = scriptToRun.getEnvVars();
    Set<Entry<String, String>> entrySet = envVars.entrySet();
    for (Entry<String, String> entry : entrySet) {
      String key = entry.getKey();
      String value = entry.getValue();
      // Protobuf setters throw NullPointerException on null, so an entry with a null key or null
      // value is dropped instead of failing the whole command.
      if ((key == null) || (value == null)) {
        continue;
      }

      Pair.Builder builder = Pair.newBuilder();
      builder.setKey(key);
      // Every value is wrapped as a string Variant, whatever text it holds.
      builder.setValue(Variant.newBuilder().setStr(value));
      dict.addValues(builder);
    }
    return dict;
  }

}
