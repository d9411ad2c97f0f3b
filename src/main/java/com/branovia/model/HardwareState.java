/*
 * Stores one snapshot of a machine's hardware metrics (CPU count and median utilization, memory,
 * disk, report and start times) together with the partitions that belong to it. Setters return the
 * same instance so that several values can be set in one chained expression. The partition list is
 * owned by the snapshot: the cascade settings and orphan removal tie each partition row's lifetime
 * to it. isLowDiskSpace reads every partition's percentage against a fixed threshold, and equality
 * combines the superclass check with the generated id.
 */
package com.branovia.model;

import com.branovia.model.shared.IsLoggable;
import com.branovia.model.shared.rest.RestIdentifiable;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

@SuppressWarnings("serial")
@Entity
@Table(name = "HARDWARE_STATE")
@SequenceGenerator(name = "HARDWARE_STATE_SEQ", allocationSize = 500)
public class HardwareState extends BaseEntity implements RestIdentifiable,
		IsLoggable {

	/**
	 * The comparison in isLowDiskSpace uses >=, so a partition at exactly 90 percent already
	 * counts as low on space.
	 */
	public static final long DISK_SPACE_LOW_PERCENT = 90;
	@Id
	@GeneratedValue(generator = "HARDWARE_STATE_SEQ", strategy = GenerationType.SEQUENCE)
	private Long id;

	@Column(name = "CPU_COUNT")
	private Long cpuCount;

	@Column(name = "CPU_UTILIZATION_MEDIAN_PERCENTAGE")
	private Long cpuUtilizationMedianPercentage;

	@Column(name = "MEM_TOTAL_KB")
	private Long memTotalKB;

	@Column(name = "MEM_UTILIZATION_MEDIAN_KB")
	private Long memUtilizationMedianKB;

	@Column(name = "DISK_SPACE_KB")
	private Long diskSpaceKB;

	@Column(name = "DISK_UTILIZATION_KB")
	private Long diskUtilizationKB;

	@Column(name = "REPORTED_TIME")
	private Long reportedTime;

	@Column(name = "MACHINE_START_TIME")
	private Long machineStartTime;

	/**
	 * Partition rows point back through the HARDWARE_ID column. Every operation cascades to them,
	 * and a partition taken out of this list is deleted on flush rather than left without an
	 * owner.
	 */
	@OneToMany(cascade = { CascadeType.ALL }, orphanRemoval = true)
	@JoinColumn(name = "HARDWARE_ID")
	private List<Partition> partitions = new ArrayList<Partition>();

	/**
	 * This is the inverse side: the foreign key lives on EndpointServer's hardwareState mapping.
	 * The server is loaded lazily, and no accessor exposes it here.
	 */
	@OneToOne(mappedBy = "hardwareState", fetch = FetchType.LAZY)
	private EndpointServer endpointServer;

	/**
	 * @see com.branovia.model.shared.rest.RestIdentifiable#toRestIdentifier()
	 */
	public String toRestIdentifier() {
		// Concatenation turns a missing id into the text "null", so an unsaved instance yields
		// "null" as its identifier.
		return "" + this.getId();
	}

	public Long getId() {
		return id;
	}

	public Long getCpuCount() {
		return cpuCount;
	}

	public HardwareState setCpuCount(Long cpuCount) {
		this.cpuCount = cpuCount;
		return this;
	}

	public Long getCpuUtilizationMedianPercentage() {
		return cpuUtilizationMedianPercentage;
	}

	public HardwareState setCpuUtilizationMedianPercentage(
			Long cpuUtilizationMedianPercentage) {
		this.cpuUtilizationMedianPercentage = cpuUtilizationMedianPercentage;
		return this;
	}

	public Long getMemTotalKB() {
		return memTotalKB;
	}

	public HardwareState setMemTotalKB(Long memTotalKB) {
		this.memTotalKB = memTotalKB;
		return this;
	}

	public Long getMemUtilizationMedianKB() {
		return memUtilizationMedianKB;
	}

	public HardwareState setMemUtilizationMedianKB(
			Long memUtilizationMedianKB) {
		this.memUtilizationMedianKB = memUtilizationMedianKB;
		return this;
	}

	public Long getDiskSpaceKB() {
		return diskSpaceKB;
	}

	public HardwareState setDiskSpaceKB(Long diskSpaceKB) {
		this.diskSpaceKB = diskSpaceKB;
		return this;
	}

	public Long getDiskUtilizationKB() {
		return diskUtilizationKB;
	}

	public HardwareState setDiskUtilizationKB(Long diskUtilizationKB) {
		this.diskUtilizationKB = diskUtilizationKB;
		return this;
	}

	public Long getReportedTime() {
		return reportedTime;
	}

	public HardwareState setReportedTime(Long reportedTime) {
		this.reportedTime = reportedTime;
		return this;
	}

	public Long getMachineStartTime() {
		return machineStartTime;
	}

	public HardwareState setMachineStartTime(Long machineStartTime) {
		this.machineStartTime = machineStartTime;
		return this;
	}

	public List<Partition> getPartitions() {
		return partitions;
	}

	public HardwareState setPartitions(List<Partition> partitions) {
		this.partitions = partitions;
		return this;
	}

	/**
	 * A null argument is ignored silently. Duplicates are not checked, so the same partition can
	 * be added twice.
	 */
	public void addPartition(Partition partition) {
		if (partition != null) {
			this.partitions.add(partition);
		}
	}

	/**
	 * @see IsLoggable#getObjectDescription()
	 */
	public String getObjectDescription() {
		return "HardwareState [id=" + this.id + "]";
	}

	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof HardwareState))
			return false;
		// Matching ids are not enough: BaseEntity's equality must also hold for the two objects to
		// be equal.
		if (!super.equals(o))
			return false;

		HardwareState that = (HardwareState) o;

		return Objects.equals(id, that.id);
	}

	/**
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode() {
		int result = super.hashCode();
		// A null id contributes 0, which matches Objects.equals in equals. The superclass hash is
		// folded in by the usual 31 multiplier.
		result = 31 * result + (id != null ? id.hashCode() : 0);
		return result;
	}

	/**
	 * Check if the used disk space of any partition reaches DISK_SPACE_LOW_PERCENT.
	 * 
	 * @return true if reached to the limit, false otherwise.
	 */
	public boolean isLowDiskSpace() {
		// The null check covers setPartitions(null). Partitions with a null percentage are
		// skipped. For percentages 40, null, 92, the loop returns true at 92 without reading
		// further.
		if (partitions != null) {
			for (Partition partition : partitions) {
				Long percentage = partition.getPercentage();
				if (percentage != null
						&& percentage.compareTo(DISK_SPACE_LOW_PERCENT) >= 0) {
					return true;
				}
			}
		}
		return false;
	}
}
