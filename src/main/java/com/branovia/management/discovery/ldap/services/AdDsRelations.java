/*
 * Finds the discovery source whose base DN is the longest case-insensitive suffix of a computer's
 * full DN. All sources are loaded from the repository on first use and cached until reset clears
 * them. The load and the read of the cache happen under the instance lock, while matching runs
 * outside it.
 */
package com.branovia.management.discovery.ldap.services;

import com.branovia.management.discovery.ldap.entities.ActiveDirectoryDiscoverySource;
import com.branovia.management.discovery.ldap.repositories.ActiveDirectoryDiscoverySourceRepository;

import java.util.Comparator;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AdDsRelations {

    @Autowired
    private ActiveDirectoryDiscoverySourceRepository repository;

    /**
     * Null means not loaded; the next resolve call fills it with findAll.
     */
    List<ActiveDirectoryDiscoverySource> dsList = null;

    private synchronized void init() {
        dsList = repository.findAll();
    }

    public synchronized void reset() {
        dsList = null;
    }

    ActiveDirectoryDiscoverySource resolveDiscoverySource(String computerFullDn, Long currentDsId) {
        List<ActiveDirectoryDiscoverySource> sources;
        synchronized (this) {
            if (dsList == null) {
                init();
            }
            // The local copy keeps a concurrent reset from nulling the list while it is streamed.
            sources = dsList;
        }

        // Longer base DN sorts first, so the most specific suffix wins: lengths 12 and 20 give
        // 20-12=8, placing the 20-character DN ahead. On equal length, the source with currentDsId
        // comes first.
        Comparator<ActiveDirectoryDiscoverySource> dsComparator = (ds1, ds2) -> {
            // sort to higher length first
            int lengthComparison = ds2.getBaseDn().length() - ds1.getBaseDn().length();
            if (lengthComparison != 0) {
                return lengthComparison;
            }
            // on equal length, prefer the current discovery source
            if (ds1.getId().equals(currentDsId)) {
                return -1;
            }
            if (ds2.getId().equals(currentDsId)) {
                return 1;
            }
            return 0;
        };

        String lowerCaseFullDn = computerFullDn.toLowerCase();
        // Returns null when no base DN matches or no sources exist.
        return sources.stream()
                .filter(ds -> lowerCaseFullDn.endsWith(ds.getBaseDn().toLowerCase()))
                .sorted(dsComparator).findFirst().orElse(null);
    }


}
