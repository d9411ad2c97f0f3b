package com.branovia.core.agents.services;

import com.branovia.core.agents.entities.DetachedVai;
import com.branovia.core.agents.entities.Vai;
import com.branovia.os.OsArchitecture;
import com.branovia.os.OsFamily;
import com.branovia.os.OsName;
import com.branovia.os.OsProperties;
import com.branovia.packaging.Packaging;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.queryengine.entities.SearchResult;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

public interface VaiService {

    /**
     * Copy file content to branovia folder and read as not managed vai
     */
    DetachedVai createDetached(String fileName, InputStream content);

    DetachedVai createDetachedWithoutFileExistenceValidation(String fileName, File file);

    List<Vai> readByToolNameAndToolVersion(String toolName, String toolVersion);

    /**
     * The resulting metadata is what the package-based flag checks in AgentFeatureSupportUtil take
     * as input.
     */
    Packaging.PackageMeta createPackageMeta(OsProperties targetOsProperties, String toolName, String toolVersion);

    /**
     * Takes OsProperties rather than the separate OS fields; only the overload below documents a
     * null result when nothing matches.
     */
    Vai readBy(OsProperties osProperties, String toolName, String toolVersion);

    /**
     * returns null if could not be found
     */
    Vai readBy(OsFamily osFamily, OsArchitecture arch, OsName osName,
               String toolName, String toolVersion);

    List<Vai> read();

    /**
     * Same kind of lookup as readByToolNameAndToolVersion, but by tool id instead of name.
     */
    List<Vai> readByToolIdAndVersion(Long toolId, String version);

    SearchResult<Vai> search(JsonQuery query);

    List<Vai> readByUniqueName(String uniqueName);

    /**
     * Vais grouped by tool name and version
     */
    Map<Pair<String, String>, List<Vai>> readByToolNameAndToolVersionMap();

    void delete(Long vaiId);

    /**
     * Relies on only one version per tool. Otherwise random vai picked up.
     */
    Map<String, List<Vai>> readByToolNameMap(String toolName);
}
