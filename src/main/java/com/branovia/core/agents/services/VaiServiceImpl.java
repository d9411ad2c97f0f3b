/*
 * Manages VAI package records: it accepts uploaded or already-present package files, validates
 * them, and turns their metadata into Vai entities. It also answers lookups filtered by the
 * caller's visibility. On upload, the file is written first, then checked for a package id, a
 * readable icon and the caller's right to manage its tool. Each of those rejections deletes the
 * file. It is then mapped into a Vai plus icon bytes without any repository call. Reads go through
 * read(boolean), where admins see every record and other users see only records whose tool name is
 * in toolService.readNames(). OS-based lookups expand the OS name through its hierarchy, query
 * once per Os entity, keep only visible results, and pick the highest virtual version.
 */
package com.branovia.core.agents.services;

import com.branovia.core.agents.VaiExistsException;
import com.branovia.core.agents.entities.DetachedVai;
import com.branovia.core.agents.entities.Tool;
import com.branovia.core.agents.entities.Vai;
import com.branovia.core.agents.repositories.VaiRepository;
import com.branovia.core.agents.utils.VaiValidationUtil;
import com.branovia.core.authorization.services.AuthorizationService;
import com.branovia.core.localization.services.Messages;
import com.branovia.management.os.entities.Os;
import com.branovia.management.os.services.OsService;
import com.branovia.model.AppUser;
import com.branovia.model.LdapGroup;
import com.branovia.os.OsArchitecture;
import com.branovia.os.OsFamily;
import com.branovia.os.OsName;
import com.branovia.os.OsProperties;
import com.branovia.os.OsPropertiesNormalizer;
import com.branovia.packaging.Packaging;
import com.branovia.packaging.VaiPackage;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.queryengine.entities.SearchResult;
import com.branovia.queryengine.services.MongoStyleQueryUtil;
import com.branovia.queryengine.services.QueryEngineService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.security.PermitAll;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

@Service
public final class VaiServiceImpl implements VaiService {

    private Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Icon location inside the package, used when the package metadata gives a blank icon path.
     */
    private static final String ICON_DEFAULT_PATH = "ui/icon.png";
    @Autowired
    private VaiRepository repository;

    @Autowired()
    private AuthorizationService authorizationService;

    /**
     * Injected as a lazy proxy, so the real ToolService bean is resolved on first use rather than
     * when this service is built.
     */
    @Autowired
    @Lazy
    private ToolService toolService;

    @Autowired
    private OsService osService;
    @Autowired
    private QueryEngineService queryEngineService;
    @Autowired
    private MongoStyleQueryUtil mongoStyleQueryUtil;
    @Autowired
    @Lazy
    private VaiValidationUtil vaiValidationUtil;
    /**
     * Converts the family, architecture and OS-name strings found in package metadata into the
     * OsFamily, OsArchitecture and OsName enums.
     */
    @Autowired
    @Qualifier("vaiOsPropertiesNormalizer")
    private OsPropertiesNormalizer osPropertiesNormalizer;


    @Override
    @Transactional
    @PreAuthorize("hasAuthority('MANAGE_LIBRARY')")
    public DetachedVai createDetached(String fileName, InputStream inputStream) {

        // The vlink check runs before validateAndSave writes any bytes, so a rejected name leaves
        // nothing on disk.
        vaiValidationUtil.validateVaiIsNotAVlink(fileName);

        VaiPackage vaiPackage=validateAndSave(fileName, inputStream);
        return createDetachedVai(vaiPackage);
    }



    @Override
    @Transactional
    @PreAuthorize("hasAuthority('MANAGE_LIBRARY')")
    public DetachedVai createDetachedWithoutFileExistenceValidation(String fileName, File file) {

        // Skips the vlink check and the stream copy and validates the given file in place; any
        // rejection deletes that file.
        VaiPackage vaiPackage=createAndValidateVaiPackage(file);
        return createDetachedVai(vaiPackage);
    }



    @Override
    @Transactional(readOnly = true)
    @PermitAll
    public List<Vai> readByToolNameAndToolVersion(String toolName, String toolVersion) {

        // Uses read(false), so visibility rules apply. Matches name and version exactly and orders
        // the result highest virtual version first.
        return read(false).stream()
                          .filter(vai -> vai.getToolName().equals(toolName) && vai.getToolVersion().equals(toolVersion) )
                          .sorted((o1, o2)->o2.getVirtualVersion().compareTo(o1.getVirtualVersion()) )
                          .collect(Collectors.toList());
    }

    @Transactional(readOnly = true)
    @PermitAll
    public Map<Pair<String, String>, List<Vai>> readByToolNameAndToolVersionMap() {

        // Groups visible records by (toolName, toolVersion). Order inside each list is whatever
        // the repository returned, since read(false) does not sort.
        return read(false).stream()
                          .collect(Collectors.groupingBy(vai -> Pair.of(vai.getToolName(), vai.getToolVersion())));
    }

    @Transactional(readOnly = true)
    @PermitAll
    public Map<String, List<Vai>> readByToolNameMap(String toolName) {

        return read(false).stream()
                          .collect(Collectors.groupingBy(Vai::getToolName));
    }

    @Transactional(readOnly = true)
    @PermitAll
    public Packaging.PackageMeta createPackageMeta(OsProperties osProperties, String toolName, String toolVersion) {

        Vai vai = readBy(osProperties, toolName, toolVersion);

        // No visible Vai matched the OS and tool, so the caller gets null rather than metadata.
        if (vai == null){
            return null;
        }

        Packaging.PackageId packageId = buildPackageId(vai);

        return Packaging.PackageMeta.newBuilder().setId(packageId).setDisplayName(vai.getToolDisplayName()).addAllFlags(vai.getCapabilities()).build();
    }

    @Override
    @Transactional(readOnly = true)
    @PermitAll
    public Vai readBy(OsFamily osFamily, OsArchitecture osArchitecture, OsName osName, String toolName, String toolVersion) {
        // UNKNOWN name and architecture are widened to ALL only for these five families. Any other
        // family keeps the UNKNOWN values in the query.
        if (isSupportedOsFamily(osFamily)) {
            osName = handleUnknownOs(osName);
            osArchitecture = handleUnknownArchitecture(osArchitecture);
        }

        // Loads the Os entities for the name and each entry of its hierarchy to the root; each one
        // becomes a separate repository query below.
        Collection<Os> supportedOsByVais = osService.read(osName.getHierarchyToRoot());

        List<Vai> vaiList = new LinkedList<>();
        for (Os os:supportedOsByVais){
            // Results from every Os are concatenated, so the same Vai can appear more than once in
            // vaiList.
            vaiList.addAll(repository.findByToolAndMachinePropertiesOrderedByVirtualVersion(osFamily,
                                                                                            osArchitecture.getHierarchyToRoot(),
                                                                                            os,
                                                                                            toolName,
                                                                                            toolVersion));
        }

        // Keeps only records the caller may see according to read(false), so a non-admin never
        // receives a Vai outside their tools.
        Collection<Vai> intersection = CollectionUtils.intersection(read(false), vaiList);

        if (intersection.isEmpty()){
            logger.debug(String.format("Couldn't find any VAI file for the following OS properties: Family %s, architecture %s, name %s ",
                    osFamily, osArchitecture, osName));
            return null;
        }

        // Picks the highest virtual version. get() cannot fail because the empty case returned
        // above.
        return intersection.stream()
                           .sorted((o1, o2)->o2.getVirtualVersion().compareTo(o1.getVirtualVersion()) )
                           .findFirst().get();
    }

    @Transactional(readOnly = true)
    @PermitAll
    public Vai readBy(OsProperties osProperties, String toolName, String toolVersion) {
        return readBy(osProperties.getOsFamily(), osProperties.getOsArchitecture(), osProperties.getOsName(), toolName, toolVersion);
    }

    @Override
    @Transactional(readOnly = true)
    @PermitAll
    public List<Vai> read() {
        return read(true);
    }

    private List<Vai> read(boolean sort){
        AppUser loggedInUser = authorizationService.readLoggedInUser();
        List<Vai> result;

        // Admins read everything. Others are limited to the tool names toolService reports, and an
        // empty name list returns an empty list without a repository query.
        if (authorizationService.isAdmin(loggedInUser)){
            result = repository.findAll();
        } else {
            List<String> toolNames = toolService.readNames();
            if (toolNames.isEmpty()) {
                logger.warn("Empty list of tools for username: {}", loggedInUser.getUsername());
                result = Collections.emptyList();
            } else {
                result = repository.findDistinctByToolNameIn(toolNames);
            }
        }
        // Sorting happens in place on the repository list and only when asked. Example: virtual
        // versions 1, 3, 2 become 3, 2, 1.
        if (sort && !result.isEmpty()){
            result.sort((o1, o2) -> o2.getVirtualVersion().compareTo(o1.getVirtualVersion()) );

        }
        return result;
    }

    @Override
    @Transactional(readOnly = true)
    @PermitAll
    public List<Vai> readByToolIdAndVersion(Long toolId, String version) {

        // The version is checked before the tool lookup, so a null version fails with
        // IllegalArgumentException even for a valid toolId.
        Assert.notNull(version);
        Tool tool = toolService.readByIdAndVerifyExistence(toolId);
        return repository.findDistinctByToolNameInAndVersion(Collections.singletonList(tool.getName()), version);
    }

    @Override
    @Transactional
    @PreAuthorize("hasAuthority('MANAGE_LIBRARY')")
    public void delete(Long id) {
        repository.deleteById(id);
    }

    /**
     * Any failure while mapping metadata or reading the icon deletes the package file and is
     * rethrown wrapped in IllegalArgumentException. A failed delete is only logged.
     */
    private DetachedVai createDetachedVai(VaiPackage vaiPackage) {

        try {
            final Vai vai = createDetached(vaiPackage);
            final DetachedVai result = new DetachedVai().setVai(vai)
                                                        .setIcon(getIcon(vaiPackage));
            logger.info("New VAI package uploaded: {} ", vai.getPath());
            return result;

        } catch (Exception e) {
            // Remove the uploaded file when the package could not be loaded
            if (!vaiPackage.getPackageFile().delete() && logger.isWarnEnabled()){
                logger.warn("Failed to delete " + vaiPackage.getPackageFile());
            }
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    @Transactional(readOnly = true)
    @PermitAll
    public SearchResult<Vai> search(JsonQuery query) {
        // Non-admins get an extra toolName IN filter added to the caller's own JsonQuery object.
        // With no permitted tools, the query is replaced by JsonQuery.none().
        if (!authorizationService.isAdmin()) {
            Collection<String> permittedToolsNames = getPermittedToolsIds();
            if (permittedToolsNames.isEmpty()) {
                query = JsonQuery.none();
            } else {
                query.getFilter().addSubQueries(mongoStyleQueryUtil.in("toolName", permittedToolsNames.toArray(new String[permittedToolsNames.size()])));
            }
        }
        return queryEngineService.executeQuery(Vai.class, query);
    }

    @Transactional(readOnly = true)
    @PermitAll
    public List<Vai> readByUniqueName(String agentPackageUniqueName){

        return repository.findByUniqueName(agentPackageUniqueName);
    }

    /**
     * OS names are listed in the id only when the supported set lacks the Os entity for
     * OsName.ALL. A package for all OSes carries no name list.
     */
    private Packaging.PackageId buildPackageId(Vai vai){
        Packaging.PackageId.Builder packageIdBuilder= Packaging.PackageId.newBuilder().setArch(convertArch(vai))
                                                                  .setOsFamily(vai.getOsFamily().camelCaseName())
                                                                  .setPayloadName(vai.getToolName())
                                                                  .setPayloadVersion(vai.getToolVersion())
                                                                  .setUniqueName(vai.getUniqueName())
                                                                  .setVirtualVersion(vai.getVirtualVersion());

        if (!vai.getSupportedOs().contains(osService.read(OsName.ALL).iterator().next())){
            packageIdBuilder.addAllOsName(convertSupportedOses(vai.getSupportedOs()));

        }
        return packageIdBuilder.build();
    }

    private List<String> convertSupportedOses(Collection<Os> supportedOs) {
        return supportedOs.stream().map(o -> o.getName().name()).collect(Collectors.toList());
    }

    /**
     * ALL is rendered as "all-arch"; every other architecture uses its enum constant name.
     */
    private String convertArch(Vai vai) {
        switch (vai.getArchitecture()){
            case ALL:
                return "all-arch";
            default:
                return vai.getArchitecture().name();
        }
    }

    /**
     * Builds the entity only from the package file's metadata and custom config. The path is the
     * bare file name, which is what VaiJobImpl compares against folder listings.
     */
    private Vai createDetached(VaiPackage vaiPackage) throws IOException {
        final Vai vai = new Vai();
        File vaiFile = vaiPackage.getPackageFile();
        String customConfigAsString = vaiPackage.getCustomConfigAsString();
        Packaging.PackageInfo packageInfo = VaiPackage.getPackageInfo(vaiFile);

        Packaging.PackageMeta metaData = packageInfo.getMetaData();
        List<String> flagsList = metaData.getFlagsList();
        Packaging.PackageId packageId = metaData.getId();
        vai.setVirtualVersion(packageId.getVirtualVersion());
        vai.setToolName(packageId.getPayloadName());
        vai.setToolVersion(packageId.getPayloadVersion());
        vai.setUniqueName(packageId.getUniqueName());
        vai.setToolDisplayName(metaData.getDisplayName());
        vai.setPath(vaiFile.getName());
        vai.setOsFamily(osPropertiesNormalizer.normalizeFamily(packageId.getOsFamily()));
        vai.setArchitecture(osPropertiesNormalizer.normalizeArchitecture(packageId.getArch()));
        vai.setCapabilities(flagsList);

        Collection<OsName> supportedOs = getSupportedOs(packageId.getOsNameList(), vai.getOsFamily());
        // An empty list, or any name the normalizer mapped to UNKNOWN, rejects the whole package.
        if (supportedOs.isEmpty() || supportedOs.contains(OsName.UNKNOWN)){
            if (logger.isWarnEnabled()){
                logger.warn(vaiFile.getName() + " cannot be loaded since the OS list contains OS that are not supported by this server.  Os list: " + supportedOs);
            }
            throw new IllegalArgumentException(Messages.message("vai.file.os.error", vaiFile.getName()));
        }

        vai.setSupportedOs(osService.read(supportedOs));

        vai.setVariables(customConfigAsString);

        return vai;
    }

    /**
     * Explicit OS names win. Without them the family picks a default, e.g. LINUX gives
     * [ALL_LINUX]. A family outside the five listed gives an empty list, which createDetached
     * rejects.
     */
    private Collection<OsName> getSupportedOs(List<String> osNames, OsFamily familyHint) {
        List<OsName> result = Collections.emptyList();
        if (CollectionUtils.isNotEmpty(osNames)) {
            result = osNames.stream().
                    map(name -> osPropertiesNormalizer.normalizeName(name)).
                    collect(Collectors.toList());
        } else if (OsFamily.LINUX.equals(familyHint)) {
            result = Collections.singletonList(OsName.ALL_LINUX);
        } else if (OsFamily.WINDOWS.equals(familyHint)) {
            result = Collections.singletonList(OsName.ALL_WINDOWS);
        } else if (OsFamily.SOLARIS.equals(familyHint)) {
            result = Collections.singletonList(OsName.ALL_SOLARIS);
        } else if (OsFamily.AIX.equals(familyHint)) {
            result = Collections.singletonList(OsName.ALL_AIX);
        }
        else if (OsFamily.MAC.equals(familyHint)) {
            result = Collections.singletonList(OsName.ALL_MAC);
        }
        return result;
    }

    /**
     * The stream is written to disk first because VaiPackage is built from a File.
     */
    private VaiPackage validateAndSave(String fileName, InputStream inputStream) {
        File vaiFile = createFileIfNotExist(fileName, inputStream);
        return createAndValidateVaiPackage(vaiFile);
    }

    private VaiPackage createAndValidateVaiPackage(File vaiFile) {

        // Every IllegalArgumentException, whether thrown here or while constructing VaiPackage,
        // deletes the file before being rethrown. Other exception types leave the file in place.
        try{
            final VaiPackage vaiPackage = new VaiPackage(vaiFile);
            if (!isAgentPackageValid(vaiPackage)){
                vaiFile.delete();
                throw new IllegalArgumentException(Messages.message("service_invalid_agent_service", vaiFile.getName()));
            }

            if (!toolHasPermission(vaiPackage)){
                vaiFile.delete();
                throw new IllegalArgumentException(Messages.message("tool.not.permitted"));
            }

            return vaiPackage;
        }catch (IllegalArgumentException e){
            vaiFile.delete();
            throw e;
        }

    }

    private boolean toolHasPermission(VaiPackage vaiPackage) {
        // Permission is decided by the package's payload name, the same value later stored as the
        // Vai tool name.
        return authorizationService.canManageTools(vaiPackage.getPayloadName());
    }

    private File createFileIfNotExist(String fileName, InputStream inputStream) {

        // The target File comes from vaiValidationUtil before any copy. A copy IOException is
        // reported as VaiExistsException carrying the file name and the I/O message.
        File vaiFile = vaiValidationUtil.createAndValidateVaiDoesNotExists(fileName);
        try {
            FileUtils.copyInputStreamToFile(inputStream, vaiFile);
        } catch (IOException e) {
            throw new VaiExistsException(Messages.message("vai.file.error", fileName, e.getLocalizedMessage()));
        }

        return vaiFile;
    }

    /**
     * A package counts as valid only when it has a package id and its icon can be read. Any
     * exception, including the icon check's own IllegalArgumentException, is logged and turned
     * into false.
     */
    private boolean isAgentPackageValid(VaiPackage vaiPackage){
        try{
            if (vaiPackage.getPackageId() == null){
                return false;
            }
            getIcon(vaiPackage);
            return true;
        }
        catch (Exception e){
            if (logger.isErrorEnabled()){
                logger.error("Failed to load vai package " + vaiPackage.getPackageFile().getName(), e);
            }
            return false;
        }
    }

    /**
     * On upload, this runs twice: once during validation and again in createDetachedVai to fill
     * the DetachedVai icon.
     */
    private byte[] getIcon(VaiPackage vaiPackage){
        String iconPath = vaiPackage.getPackageId().getMetaData().getIconPath();
        if (StringUtils.isBlank(iconPath)){
            iconPath = ICON_DEFAULT_PATH;
        }

        byte[] icon = vaiPackage.getIcon(iconPath);
        if (icon == null){
            if (logger.isWarnEnabled()){
                logger.warn("Couldn't find the icon in the provided VAI.  Provided path was " + iconPath);
            }
            // A missing icon is a hard failure, so a package whose icon path points nowhere is
            // rejected.
            throw new IllegalArgumentException(Messages.message("vai.wrong.path.to.icon"));
        }
        return icon;
    }

    private boolean isSupportedOsFamily(OsFamily family) {
        return OsFamily.WINDOWS.equals(family) ||
               OsFamily.LINUX.equals(family) ||
               OsFamily.SOLARIS.equals(family) ||
               OsFamily.AIX.equals(family) ||
               OsFamily.MAC.equals(family);
    }

    private OsArchitecture handleUnknownArchitecture(OsArchitecture osArchitecture) {
        OsArchitecture result = osArchitecture;
        if (OsArchitecture.UNKNOWN.equals(osArchitecture)) {
            // An unknown architecture is treated as all architectures
            result = OsArchitecture.ALL;
        }
        return result;
    }

    private OsName handleUnknownOs(OsName osName) {
        OsName result = osName;
        if (OsName.UNKNOWN.equals(osName)) {
            // An unknown OS is treated as all OS names
            result = OsName.ALL;
        }
        return result;
    }


    /**
     * Union of the user's direct tools and the tools of each of their groups. The HashSet removes
     * names that appear in both. This set, not toolService.readNames(), drives search filtering.
     */
    private Collection<String> getPermittedToolsIds() {
        AppUser loggedInUser = authorizationService.readLoggedInUser();
        Collection<String> directToolsNames = loggedInUser.getTools();
        Collection<String> inheritedToolsNames = loggedInUser.getGroups().stream().map(LdapGroup::getTools).flatMap(Collection::stream)
                                                                                  .distinct()
                                                                                  .collect(Collectors.toList());
        Set<String> names = new HashSet<>(directToolsNames);
        names.addAll(inheritedToolsNames);
        return names;
    }
}
