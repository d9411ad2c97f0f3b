/*
 * Declares the service contract for update patches. It covers searching and reading them by id,
 * uid, OS, title, KB article or CVE; building them from WSUS and endpoint data; managing the
 * origins they come from; and keeping per-computer update statuses and supersedence links. All
 * behaviour lives in implementing classes. Several reads accept a FetchPatchComponentsCfg from the
 * caller, and many operations come in single-item and collection forms.
 */
package com.branovia.patchgovernance.services;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.branovia.model.EndpointServer;
import com.branovia.model.shared.exceptions.BranoviaException;
import com.branovia.os.OsName;
import com.branovia.patchgovernance.dtos.EndpointUpdatesDto;
import com.branovia.patchgovernance.dtos.PgUpdateIntermediateDto;
import com.branovia.patchgovernance.dtos.WsusUpdateDto;
import com.branovia.patchgovernance.entities.ApprovalStatus;
import com.branovia.patchgovernance.entities.ComputerUpdateStatus;
import com.branovia.patchgovernance.entities.OriginType;
import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.patchgovernance.entities.PgVulnerabilityParser;
import com.branovia.patchgovernance.entities.UpdateOrigin;
import com.branovia.patchgovernance.entities.UpdatePatch;
import com.branovia.patchgovernance.events.ComputerUpdateStatusesChangeEvent;
import com.branovia.pg.patchlimit.ComputerUpdateStatusPgComputerUpdatePatchProjection;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.queryengine.entities.SearchResult;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;

public interface UpdatesService {

  public Date getLastArrivalTimeFromOriginSinceLastUpdate(final UpdateOrigin origin, final Date lastUpdate);

  /**
   * The plain search takes a FetchPatchComponentsCfg, unlike the DTO search and the id search
   * below.
   */
  public SearchResult<UpdatePatch> search(final JsonQuery query, final FetchPatchComponentsCfg cfg);

  /**
   * Both JSON query methods declare BranoviaException and JsonProcessingException, so callers must
   * catch or rethrow them. The plain search declares neither.
   */
  public SearchResult<PgUpdateIntermediateDto> searchGetDto(final JsonQuery query) throws BranoviaException, JsonProcessingException;

  public List<Long> searchForIds(final JsonQuery query) throws BranoviaException, JsonProcessingException;

  /**
   * readById takes no fetch configuration, while readByIds takes one alongside its collection of
   * ids.
   */
  public UpdatePatch readById(Long id);

  public List<UpdatePatch> readByIds(final Collection<Long> ids, final FetchPatchComponentsCfg cfg);

  public UpdatePatch readByUpdateUid(final String updateUid);

  public UpdatePatch readByUpdateUid(String kb, FetchPatchComponentsCfg fetchPatchComponentsCfg);

  public List<UpdatePatch> readByOsName(OsName osName);

  public List<UpdatePatch> readByOsNameIn(final Collection<OsName> osNames);

  public List<UpdatePatch> readByOsNameInForCveFetch(List<OsName> osNames, int offset, int limit);

  /**
   * The patch map here has the same HashMap<String, Pair<String, UpdatePatch>> type as the one
   * setReferencesBetweenPatches takes, so a caller can build one map and pass it to both.
   */
  public UpdatePatch updatePatchFromWsus(final UpdateOrigin origin, final WsusUpdateDto update, final HashMap<String, Pair<String, UpdatePatch>> patchesByKey);

  public List<UpdatePatch> updatePatchFromEndpoint(final EndpointUpdatesDto dto, final OsName osName, final Map<String, UpdatePatch> patchesByUid);

  public List<UpdatePatch> findByInstallId(final String installId);

  public UpdateOrigin createOriginForWsusEndpoint(final EndpointServer server);

  public int cleanPatchesWithNoOrigin();

  /**
   * Members declared without public, such as this one, are still public and abstract, because
   * every interface method is.
   */
  int markDeletedOriginsSourceNotIn(final List<EndpointServer> servers, final OriginType type);

  int permanentlyDeletePostponedOrigins();

  public void setReferencesBetweenPatches(final WsusUpdateDto update, final HashMap<String, Pair<String, UpdatePatch>> patchesByKey);

  int deleteUpdatesForOriginOlderThan(UpdateOrigin origin, Date date);

  public UpdateOrigin getOriginBySource(EndpointServer source);

  public void updateLastUpdateTimeForOrigin(final UpdateOrigin origin, final Date date);

  public List<String> getProductNames();

  public void changeOrCreateUpdateStatusPerGroup(final Collection<Long> updateIds, final Long groupPatchId, final ApprovalStatus approvalStatus);

  public List<UpdatePatch> updateApprovalStatus();

  public void updateComputerUpdateStatus(final List<ComputerUpdateStatus> csumList);

  public void linkComputerToPatchesForVulnerability(final PgComputer computer, final Set<UpdatePatch> patches, PgVulnerabilityParser parser);

  /**
   * Callers must pass both flags, forceDelete and reportAsChange, explicitly, as two independent
   * booleans.
   */
  void deleteComputerUpdateStatuses(final Collection<ComputerUpdateStatus> statuses, final boolean forceDelete, final boolean reportAsChange);

  public void deleteEndpointOriginFromPatch(final UpdatePatch patch);

  public List<UpdatePatch> readByTitleContaining(final String title);
  public List<UpdatePatch> readByTitleContaining(final String title, final FetchPatchComponentsCfg fetchCfg);

  public UpdatePatch save(final UpdatePatch update);

  List<UpdatePatch> save(final Collection<UpdatePatch> updates);

  void delete(final UpdatePatch patch);

  List<ComputerUpdateStatus> getUpdateStatuses(final PgComputer computer);

  List<ComputerUpdateStatus> getUpdateStatusesByUpdate(final UpdatePatch update);

  ComputerUpdateStatus getUpdateStatus(final PgComputer computer, final UpdatePatch update);

  /**
   * Takes the whole ComputerUpdateStatusesChangeEvent rather than the statuses inside it.
   */
  void processComputerUpdateStatusesChangeEvent(final ComputerUpdateStatusesChangeEvent slsEvent);

  public boolean saveAndCheckUniqKeyViolation(final UpdatePatch update);

  public UpdateOrigin restoreOriginByServerAndType(final EndpointServer server, final OriginType type);

  public int deletePatchesUpdateUidIn(final List<String> updateUids);

  public String getPayloadFileName(final String downloadPath);

  public List<UpdatePatch> deleteOriginFromAllNotInList(final Collection<UpdatePatch> updatePatches, final UpdateOrigin origin);

  public Set<String> validateProductsExist(final Collection<String> productsToValidate);

  public void deleteComputerUpdateStatusesForVulnerability(final List<UpdatePatch> cvePatches, PgVulnerabilityParser parser);

  /**
   * This method and findPatchesSupersededBy both take a Map<UpdatePatch, Set<UpdatePatch>>, so one
   * supersedence map can be shared between the two calls.
   */
  Collection<UpdatePatch> resolvePatchesWithInstalledSupersedes(Collection<UpdatePatch> patches, final PgComputer computer, Map<UpdatePatch, Set<UpdatePatch>> supersedesMap);

  Collection<UpdatePatch> findPatchesSupersededBy(Collection<UpdatePatch> sourcePatches, final Collection<UpdatePatch> availableUpdates,
      Map<UpdatePatch, Set<UpdatePatch>> supersedesMap);

  public List<String> readCategories();

  public List<UpdatePatch> findByKBArticleName(String kb);

  public List<UpdatePatch> findByKBArticleName(String kb, FetchPatchComponentsCfg fetchCfg);

  public List<UpdatePatch> findByCVEName(String cve);

  public List<UpdatePatch> findByCVEName(String cve, FetchPatchComponentsCfg fetchCfg);

  public int deleteByUidNotInAndOrigin(List<String> updateUids, UpdateOrigin origin);

  /**
   * fkName is an array, so one call can pass several names.
   */
  public List<UpdatePatch> getUnmanagedDisconnectedPatchesByOriginAndFK(UpdateOrigin origin, final String[] fkName);

  public void delete(final Collection<UpdatePatch> patches);
  List<UpdatePatch> readByUpdateUidIn(final Collection<String> updateUids);
  
  /**
   * Receives the patches and a list of uid strings side by side, and reports its outcome only as a
   * boolean.
   */
  public boolean populateCve(final List<UpdatePatch> updates, final List<String> uids);

    /**
     * Returns projection rows for the given computer group ids instead of full
     * ComputerUpdateStatus entities.
     */
    List<ComputerUpdateStatusPgComputerUpdatePatchProjection> getComputerUpdateStatusesByComputerGroupIds(final Collection<Long> computerGroupIds);
}
