/*
 * Each scheduled run lists all backends as the system user. It collects every backend whose last
 * discovery is older than the configured interval and which has no unfinished task item, then
 * starts one discovery covering all of them. The interval is read in minutes from
 * backend.discovery.interval.minutes, defaulting to 120. init converts it to milliseconds before
 * the checks use it.
 */
package com.branovia.core.discovery.backend.services;

import com.branovia.annotations.performance.Measure;
import com.branovia.core.backends.entities.Backend;
import com.branovia.core.backends.services.BackendService;
import com.branovia.core.security.utils.UserLoginTemplate;
import com.branovia.core.time.services.TimeService;
import com.branovia.core.users.services.SystemUserService;
import com.branovia.queryengine.entities.Filter;
import com.branovia.queryengine.entities.JsonQuery;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class BackendDiscoveryJob {

    private Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * A filter with no conditions, passed unchanged to the backend search on every run.
     */
    public static final JsonQuery BACKEND_QUERY = new JsonQuery(new Filter("{}"));

    @Value("${backend.discovery.interval.minutes:120}")
    private long discoveryIntervalMinutes;
    /**
     * Holds two hours only until init overwrites it with the configured value. For example, 30
     * minutes becomes 1,800,000 ms.
     */
    long DISCOVERY_INTERVAL_MILLIS = TimeUnit.HOURS.toMillis(2);

    @Autowired
    private BackendService backendService;
    @Autowired
    private BackendDiscoveryService discoveryService;
    @Autowired
    private UserLoginTemplate loginTemplate;
    @Autowired
    private SystemUserService systemUserService;
    @Autowired
    private TimeService timeService;

    @PostConstruct
    public void init() {
        DISCOVERY_INTERVAL_MILLIS = TimeUnit.MINUTES.toMillis(discoveryIntervalMinutes);
    }

    @Measure
    @Scheduled(fixedDelay = 60 * 1000)
    public void run() {
        try {
            if (logger.isDebugEnabled()) {
                logger.debug("Backend discovery job started");
            }
            // The search and the discovery creation both run under the system user's identity.
            loginTemplate.invokeSecured(new UserLoginTemplate.SecurityTemplateCallback<Void>() {
                @Override
                public Void doSecured() {
                    List<Backend> backendList = resolveBackends();
                    if (logger.isDebugEnabled()) {
                        logger.debug("Found {} backends", backendList.size());
                    }
                    List<Long> backendsToDiscover = new ArrayList<>();
                    for (Backend backend : backendList) {
                        if (shouldBeDiscovered(backend)) {
                            backendsToDiscover.add(backend.getId());
                        }
                    }
                    if (!backendsToDiscover.isEmpty()) {
                        if (logger.isDebugEnabled()) {
                            logger.debug("about to trigger discovery on backends: {}", backendsToDiscover);
                        }
                        // One call for all due backends, so a single activity covers them.
                        // createDiscovery also links each backend to a new task item, which blocks
                        // it from being picked again until that item finishes.
                        discoveryService.createDiscovery(backendsToDiscover.toArray(new Long[backendsToDiscover.size()]));
                    }
                    return null;
                }
            }, systemUserService.readSystemUser());
            if (logger.isDebugEnabled()) {
                logger.debug("Backend discovery job finished");
            }
        } catch (Exception ex) {
            logger.error("An error occurred during triggering backend discovery job", ex);
        }
    }

    private boolean shouldBeDiscovered(Backend backend) {
        return isTimeToDiscover(backend) && noActiveDiscovery(backend);
    }

    /**
     * Uses a strict comparison. With a 120-minute interval (7,200,000 ms), a backend discovered
     * exactly 7,200,000 ms ago is not due yet, but one discovered 7,200,001 ms ago is due.
     */
    private boolean isTimeToDiscover(Backend backend) {
        return  backend.getDiscoveryDate() == null ||
                (timeService.readCurrentTimeMs() - backend.getDiscoveryDate().getTime()) > DISCOVERY_INTERVAL_MILLIS;
    }

    private boolean noActiveDiscovery(Backend backend) {
        // A backend whose linked task item is still unfinished is skipped, even when its interval
        // has passed.
        return  backend.getTaskItem() == null || backend.getTaskItem().getStatus().isFinished();
    }

    private List<Backend> resolveBackends() {
        return backendService.search(BACKEND_QUERY).getResults();
    }
}
