/*
 * Implements the plugin window queries in native SQL through the injected EntityManager. Both
 * dates are formatted to whole seconds and written into the SQL text, and both bounds are
 * inclusive. For each plugin in the window, the list query keeps a single asset and then pages the
 * result ordered by ip.
 */
package com.branovia.management.tenable.repositories;

import com.branovia.commons.jpa.JpaUtil;
import com.branovia.management.tenable.helpers.TenableScRefreshedPluginAssetDto;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.apache.commons.lang3.time.FastDateFormat;
import org.springframework.stereotype.Repository;

@Repository
public class TenableScPluginRepositoryImpl implements TenableScPluginCustomRepository {

    @PersistenceContext
    private EntityManager entityManager;

    @Override
    public List<TenableScRefreshedPluginAssetDto> getAllByLastSyncTimeBeforeAndLastSyncTimeAfter(Date before, Date after, int limit, int offset) {
        // FastDateFormat uses the JVM's default time zone and drops milliseconds, so 12:00:00.900
        // becomes 12:00:00.
        FastDateFormat df = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
        // row_number numbers each plugin's assets by highest compliance total, then lowest ip, and
        // r=1 keeps the first. A plugin on assets with totals 40 and 25 yields only the 40 asset.
        String sql = "select x.plugin_id,x.ip,x.repository from ("
                + "select row_number() over (partition by tsp.plugin_id order by tscc.total desc,tsa.ip asc) as r,"
                + "tsp.plugin_id,tsa.ip,tsa.repository "
                + "from tenable_sc_plugin tsp "
                + "inner join tenable_sc_asset_to_plugin tsatp on tsatp.plugin_id = tsp.id "
                + "inner join tenable_sc_asset tsa on tsatp.asset_id = tsa.id "
                + "inner join tenable_sc_computer_compliance tscc on tscc.id = tsa.tenable_sc_compliance_id "
                + "where tsp.last_sync_time >= '" + df.format(after) + "' and tsp.last_sync_time <= '" + df.format(before) + "' order by tsp.id asc"
                + ") x where x.r=1 order by x.ip limit " + limit + " offset " + offset;
        // Each row is an Object[] in select order: plugin_id, ip, repository.
        List objects = entityManager.createNativeQuery(sql).getResultList();
        return (List<TenableScRefreshedPluginAssetDto>) objects.stream()
                .map(obj -> {
                    Object[] o = (Object[]) obj;
                    return new TenableScRefreshedPluginAssetDto((String) o[0], (String) o[1], (String) o[2]);
                })
                .collect(Collectors.toList());
    }

    @Override
    public long countAllByLastSyncTimeBeforeAndLastSyncTimeAfter(Date before, Date after) {
        FastDateFormat df = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
        String sql = "select count(*) from tenable_sc_plugin tsp where tsp.last_sync_time >= '" + df.format(after)
                + "' and tsp.last_sync_time <= '" + df.format(before) + "'";
        // The type of a native count depends on the driver, so it is converted to Long here; a
        // null result counts as 0.
        Long count = JpaUtil.castToLong(entityManager.createNativeQuery(sql).getSingleResult());
        return count == null? 0 : count;
    }

}
