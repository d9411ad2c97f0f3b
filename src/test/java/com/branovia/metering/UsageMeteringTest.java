package com.branovia.metering;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.branovia.adminmsg.entities.AdminMessageType;
import com.branovia.adminmsg.services.AdminMessagesService;
import com.branovia.metering.enforcement.UsageMeteringEnforcementService;
import com.branovia.metering.reporting.UsageReport;
import com.branovia.metering.reporting.UsageReportingService;
import com.branovia.metering.reporting.exceptions.MeteringCustomerSetupException;

import java.net.URI;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;

import stubs.aws.AwsStandIn;

/** Usage reports reach the AWS metering stand-in by bucket; a failed report puts enforcement's notice up. */
@SpringBootTest
@AutoConfigureMockMvc
class UsageMeteringTest {

    @Autowired
    @Qualifier("com.branovia.metering.reporting.AggregateUsageReportingService")
    private UsageReportingService reportingService;
    @Autowired
    private UsageMeteringEnforcementService enforcementService;
    @Autowired
    private AdminMessagesService adminMessagesService;
    @Value("${metering.reporting.aws.endpoint}")
    private URI endpoint;

    @Test
    void reportsServersPerAgentBucketAndEnforcesOnFailure() throws Exception {
        UsageReport report = new UsageReport(System.currentTimeMillis());
        report.putServerCount(1, 2);
        report.putServerCount(3, 1);
        report.putServerCount(9, 4);
        report.putServerCount(12, 1);

        AwsStandIn aws = new AwsStandIn(endpoint.getPort(), "branovia-pc");
        try {
            reportingService.reportUsage(report);
            Map<String, String> sent = aws.getMeteringRecords().stream()
                    .collect(Collectors.toMap(r -> r.get("UsageDimension"), r -> r.get("UsageQuantity")));
            assertThat(sent).hasSize(8).containsEntry("1agent", "2").containsEntry("3agents", "1")
                    .containsEntry("2agents", "0").containsEntry("8agents_or_more", "5");
            assertThat(aws.getMeteringRecords()).allMatch(r -> "branovia-pc".equals(r.get("ProductCode")));
        } finally {
            aws.stop();
        }

        // The stand-in is down: the report fails as a customer setup problem and enforcement says so
        assertThatThrownBy(() -> reportingService.reportUsage(report)).isInstanceOf(MeteringCustomerSetupException.class);
        enforcementService.reportBlockedAccess(report.getTimestampEpochMillis(), new MeteringCustomerSetupException("down"));
        assertThat(adminMessagesService.getCurrentMessage().getType()).isEqualTo(AdminMessageType.FUNCTIONALITY_DISABLED_ON_LICENSE);
        enforcementService.reportOk(report.getTimestampEpochMillis());
        assertThat(adminMessagesService.getCurrentMessage()).isNull();
    }
}
