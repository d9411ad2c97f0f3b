/*
 * Accepts prediction records over HTTP and writes them to local storage. The posted map is read as
 * a readiness DTO when its type entry equals readiness, and as a patching DTO for any other or
 * missing type. The mapper is configured after injection to ignore keys the DTO does not declare.
 * The response echoes the input with status 201.
 */
package com.branovia.pg.prediction.data;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.branovia.pg.prediction.data.dtos.CoreServerIdAware;
import com.branovia.pg.prediction.data.dtos.PatchingPredictionDataDto;
import com.branovia.pg.prediction.data.dtos.ReadinessPredictionDataDto;

import java.io.IOException;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
public final class PredictionDataController {

    @Autowired
    private PredictionDataLocalStorageUtil localStorageUtil;

    private ObjectMapper objectMapper = new ObjectMapper();

    @PostConstruct
    public void init() {

        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    @RequestMapping(value = "/prediction-data", method = {RequestMethod.POST})
    public ResponseEntity<Map<String, Object>> savePatchingData(
            @RequestBody Map<String, Object> input) throws IOException {

        // Round-tripping through a JSON string lets the generic map fill the typed DTO; the
        // comparison is case-sensitive, so Readiness falls to the patching branch.
        CoreServerIdAware predictionDataDto = "readiness".equals(input.get("type")) ?
                objectMapper.readValue(objectMapper.writeValueAsString(input), ReadinessPredictionDataDto.class)
                : objectMapper.readValue(objectMapper.writeValueAsString(input), PatchingPredictionDataDto.class);
        localStorageUtil.save(predictionDataDto);

        return new ResponseEntity<>(input, HttpStatus.CREATED);
    }
}
