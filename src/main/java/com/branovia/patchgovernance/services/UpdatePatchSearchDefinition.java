/*
 * Registers, for the query engine, which query tokens JSON searches on updates may use and the
 * UpdatePatch property path each one reads, with the value type it is parsed as. Spring creates
 * the component, and the builder is filled in one chain of calls inside define.
 */
package com.branovia.patchgovernance.services;

import com.branovia.os.OsName;
import com.branovia.patchgovernance.entities.ApprovalStatus;
import com.branovia.patchgovernance.entities.EndpointUpdateStatus;
import com.branovia.patchgovernance.entities.OriginType;
import com.branovia.patchgovernance.entities.UpdatePatch;
import com.branovia.patchgovernance.entities.UpdateSeverity;
import com.branovia.queryengine.searchdef.EntitySearchDefBuilder;
import com.branovia.queryengine.searchdef.EntitySearchDefinition;

import org.springframework.stereotype.Component;

/**
 * The fields of the updates that JSON queries (patch filters, update searches) can name.
 */
@Component
public class UpdatePatchSearchDefinition implements EntitySearchDefinition<UpdatePatch> {

    /** Query token of the computer groups whose computers have a status for the update. */
    public static final String COMPUTER_GROUP_IDS = "computerGroupIds";

    /**
     * Each add call pairs a query token (first argument) with an entity path (second); a token
     * need not match its path, e.g. releaseDate reads creationTime.
     */
    @Override
    public void define(EntitySearchDefBuilder builder) {
        // Dotted paths go through the update's associations, e.g. computerGroupIds follows
        // computerStatuses, then computer, then its groups to the group id; endpointUpdateStatus
        // and patchStatus are two tokens for the same path.
        builder
                .addLongField("id", "id")
                .addStringField("updateUid", "updateUid")
                .addStringField("title", "title")
                .addStringField("viewTitle", "viewTitle")
                .addStringField("category", "category")
                .addEnumField("severity", "severity", UpdateSeverity.class)
                .addDateField("releaseDate", "creationTime")
                .addDateField("arrivalTime", "arrivalTime")
                .addEnumField("approvalStatus", "approvalStatus", ApprovalStatus.class)
                .addBooleanField("managed", "managed")
                .addBooleanField("visible", "visible")
                .addIntegerField("score", "score")
                .addStringField("kbArticle", "kbArticles.kbArticle")
                .addStringField("cve", "cves.name")
                .addStringField("product", "products.name")
                .addEnumField("osName", "osList.name", OsName.class)
                .addStringField("originName", "origins.name")
                .addEnumField("originType", "origins.type", OriginType.class)
                .addEnumField("endpointUpdateStatus", "computerStatuses.status", EndpointUpdateStatus.class)
                .addEnumField("patchStatus", "computerStatuses.status", EndpointUpdateStatus.class)
                .addLongField("computerId", "computerStatuses.computer.id")
                .addLongField(COMPUTER_GROUP_IDS, "computerStatuses.computer.groups.group.id");
    }
}
