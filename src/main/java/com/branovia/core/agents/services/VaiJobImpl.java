/*
 * Keeps the stored VAI records in step with the .vai files in the agent packages folder, on a
 * timer and on demand. Each pass lists the folder and the records returned by vaiService.read(),
 * keying files by bare file name and records by their stored path, then takes the two set
 * differences. Names only on disk go to toolService for creation, one at a time. Names only in the
 * database have their records handed to toolService.deleteVai. Additions always run before
 * removals, and any exception that escapes a pass is logged in checkFolderChanges.
 */
package com.branovia.core.agents.services;

import com.branovia.annotations.performance.Measure;
import com.branovia.core.agents.entities.Vai;
import com.branovia.core.auditing.services.LogService;
import com.branovia.core.localization.services.Messages;
import com.branovia.event.AsyncContext;
import com.branovia.model.shared.LogLevel;
import com.branovia.properties.BranoviaProperties;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class VaiJobImpl implements VaiJob {
    private Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * 60,000 ms, one minute. It is the fixed first delay and the interval used when
     * vai.listener.interval is not set.
     */
    private static final long DEFAULT_EVALUATION_INTERVAL = 1000L * 60;
    @Autowired
    private VaiService vaiService;
    @Autowired
    private ToolService toolService;
    @Autowired
    private BranoviaProperties branoviaProperties;
    @Autowired
    private LogService logService;
    @Autowired
    private AsyncContext asyncContext;

    /**
     * Check at a specified interval the content of the Vai folder.    First initial delay is set at DEFAULT_EVALUATION_INTERVAL.
     */
    @Override
    @Measure
    @Scheduled(initialDelay = DEFAULT_EVALUATION_INTERVAL , fixedDelayString = "${vai.listener.interval:" + DEFAULT_EVALUATION_INTERVAL + "}")
    public void checkFolderChanges() {
        // With fixedDelay, the next scheduled pass starts the configured number of ms after this
        // one returns. Every exception is caught and logged here, so none reaches the scheduler or
        // a JMX caller.
        try{
            if (logger.isDebugEnabled()){
                logger.debug("triggering vai listener changes");
            }

            // The whole comparison runs inside asyncContext.runAsSystemUser rather than under
            // whatever user triggered the call.
            asyncContext.runAsSystemUser(this::checkChanges);

            if (logger.isDebugEnabled()){
                logger.debug("vai listener changes done");
            }
        }
        catch (Exception ex){
            logger.error("vai listener changes failed", ex);
        }

    }

    private void checkChanges(){
        Map<String, File> fileSystemFileNames = getVaiFilesNamesFromFS();
        Map<String, Vai> databaseFileNames =  fetchVaiNamesFromDatabase();
        // Both collections are copies, so removeAll below never changes the map key sets.
        Collection<String> toRemove = new ArrayList<String>(databaseFileNames.keySet());
        Collection<String> toAdd = new ArrayList<>(fileSystemFileNames.keySet());

        // Example: disk {a.vai, b.vai} and database {b.vai, c.vai} give toAdd = [a.vai] and
        // toRemove = [c.vai]. b.vai is left untouched.
        toRemove.removeAll(fileSystemFileNames.keySet());
        toAdd.removeAll(databaseFileNames.keySet());
        handleNew(fileSystemFileNames, toAdd);
        handleRemoved(databaseFileNames, toRemove);
    }

    /**
     * Each file has its own try/catch, so one bad package is logged to the audit log and to the
     * logger, and the remaining files are still processed.
     */
    private void handleNew(Map<String, File> fileSystemFileNames, Collection<String> toAdd){
        for (String fileNameToAdd : toAdd){
            try{
                if (logger.isDebugEnabled()){
                    logger.debug("A new vai file was added {}", fileNameToAdd);
                }
                toolService.createOrAddWithoutFileExistenceValidation(fileNameToAdd, fileSystemFileNames.get(fileNameToAdd));
            } catch (Exception e) {
                logService.logBySystemUser(LogLevel.ERROR, Messages.message("tool.unknown.error", fileNameToAdd),
                    Messages.message("tool.unknown.error.details", fileNameToAdd, branoviaProperties.getAgentPackagesPath()));
                logger.warn("Something wrong happened when trying to add {} - {}", fileNameToAdd, e.getMessage());
            }
        }
    }

    /**
     * There is no per-item catch here. The first failing deleteVai stops the remaining removals
     * and the exception ends up in checkFolderChanges.
     */
    private void handleRemoved(Map<String, Vai> databaseFileNames, Collection<String> toRemove){
       for (String fileNameToRemove : toRemove){
            if (logger.isDebugEnabled()){
                logger.debug("An existing vai file was removed from the database {}", fileNameToRemove);
            }
            toolService.deleteVai(databaseFileNames.get(fileNameToRemove));
       }
    }

    private Map<String, Vai> fetchVaiNamesFromDatabase(){
        // Collectors.toMap throws IllegalStateException when two records share a path, which
        // aborts the whole pass before anything is added or removed.
        return vaiService.read().stream().collect(Collectors.toMap(Vai::getPath, Function.identity()));
    }

    private Map<String, File> getVaiFilesNamesFromFS(){
        File packageDirectory = branoviaProperties.getAgentPackagesPathAsFile();
        // endsWith is case-sensitive, so only names ending in lowercase ".vai" are picked up.
        FilenameFilter filter = (File dir, String name) -> name.endsWith(".vai");

        File[] files = packageDirectory.listFiles(filter);
        // listFiles returns null only when the path is not a readable directory. An existing but
        // empty folder yields an empty array, so every database record would then be scheduled for
        // removal.
        if(files == null){
            throw new IllegalStateException("Cannot find any .vai files");
        }
        List<File> fileList = Arrays.asList(files);
        // Keys are bare file names, which is the form VaiServiceImpl stores as a Vai path, so the
        // two maps can be compared directly.
        return fileList.stream().collect(Collectors.toMap(File::getName, Function.identity()));
    }
}
