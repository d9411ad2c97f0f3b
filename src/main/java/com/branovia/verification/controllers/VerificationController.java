/*
 * Exposes REST pre-checks under /experimental/verification through Spring. The POST vai endpoint
 * requires payload and file names, runs three validations on them, then echoes the request DTO
 * with toolExists filled in. The two GET endpoints count existing records by name and report
 * unique only when that count is zero.
 */
package com.branovia.verification.controllers;

import com.branovia.automation.tasks.services.AutomationScriptService;
import com.branovia.automation.tasks.services.AutomationTaskService;
import com.branovia.core.agents.utils.VaiValidationUtil;
import com.branovia.verification.dtos.AutomationScriptNameDto;
import com.branovia.verification.dtos.AutomationScriptTaskNameDto;
import com.branovia.verification.dtos.VaiMetadataDto;

import org.apache.commons.lang.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/experimental/verification")
public final class VerificationController {

    @Autowired
    private VaiValidationUtil vaiValidationUtil;

    @Autowired
    private AutomationScriptService automationScriptService;

    @Autowired
    private AutomationTaskService automationTaskService;

    @RequestMapping(value = "vai", method = RequestMethod.POST, produces = "application/json")
    public ResponseEntity<VaiMetadataDto> verifyVai(@RequestBody VaiMetadataDto vaiMetadataDto) {

        String payloadName = vaiMetadataDto.getPayloadName();
        String fileName = vaiMetadataDto.getFileName();

        // Validate.notNull throws IllegalArgumentException on a missing name, so the validation
        // calls below never receive null.
        Validate.notNull(payloadName);
        Validate.notNull(fileName);

        // These three checks run in this order before the tool lookup, and if any of them throws,
        // setToolExists is never reached.
        vaiValidationUtil.validateVaiIsNotAVlink(payloadName);
        vaiValidationUtil.validateIsPermittedForUser(payloadName);
        vaiValidationUtil.createAndValidateVaiDoesNotExists(fileName);

        boolean toolExists = vaiValidationUtil.checkToolExists(payloadName);
        vaiMetadataDto.setToolExists(toolExists);
        // The same object that was deserialized is returned, so any other request fields pass back
        // unchanged.
        return new ResponseEntity(vaiMetadataDto, HttpStatus.OK);
    }


    @RequestMapping(value = "automation-script", method = RequestMethod.GET, produces = "application/json")
    public ResponseEntity<AutomationScriptNameDto> verifyAutomationScriptNameUniqueness(@RequestParam String name) {

        // A count of 0 gives unique=true, while a count of 1 or more gives false.
        boolean unique = automationScriptService.countByName(name) == 0;
        return new ResponseEntity(new AutomationScriptNameDto().setName(name).setUnique(unique), HttpStatus.OK);
    }

    @RequestMapping(value = "automation-task", method = RequestMethod.GET, produces = "application/json")
    public ResponseEntity<AutomationScriptTaskNameDto> verifyAutomationScriptAndTaskNameUniqueness
            (@RequestParam String scriptName, @RequestParam String taskName) {

        // The service takes the task name first and the script name second, the reverse of the
        // request parameter order.
        boolean unique = automationTaskService.countByTaskAndScriptName(taskName, scriptName) == 0;
        return new ResponseEntity(new AutomationScriptTaskNameDto().setTaskName(taskName)
                .setScriptName(scriptName)
                .setUnique(unique), HttpStatus.OK);
    }
}
