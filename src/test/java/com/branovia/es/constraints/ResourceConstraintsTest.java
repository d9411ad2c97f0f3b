package com.branovia.es.constraints;

import static org.assertj.core.api.Assertions.assertThat;

import com.branovia.es.config.SystemConfig;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * The machine work pool's constraints: a host's cap on concurrent commands holds a second command
 * back until the first lets go, and the scheduled releaser frees a resource held past the allowed
 * time but not one held a moment.
 */
@SpringBootTest
@AutoConfigureMockMvc
class ResourceConstraintsTest {

	private static final String HOST_CAP = "constraint.host.concurrent";

	@Autowired
	private ConstraintManager constraints;
	@Autowired
	private AncientAcquiredResourcesReleaserService releaser;

	@Test
	void aHostCapHoldsTheNextCommandBackUntilAnAncientHoldIsReleased() {
		Resource host = new Resource(HOST_CAP, "host-" + UUID.randomUUID());
		SystemConfig.getInstance().setOverrideValue(HOST_CAP, 1);
		try {
			ResourcesHandle first = constraints.createHandle();
			ResourcesHandle second = constraints.createHandle();
			assertThat(first.acquire(host)).isTrue();
			assertThat(second.acquire(host)).isFalse();

			releaser.releaseAncientHeldResources();
			assertThat(second.acquire(host)).isFalse();

			first.getHeldResources().put(host, System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(21));
			releaser.releaseAncientHeldResources();
			assertThat(second.acquire(host)).isTrue();
			assertThat(first.getHeldResources()).doesNotContainKey(host);
		} finally {
			SystemConfig.getInstance().removeOverrideValue(HOST_CAP);
		}
	}
}
