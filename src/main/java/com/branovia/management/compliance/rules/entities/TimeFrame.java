package com.branovia.management.compliance.rules.entities;

import com.branovia.model.BaseEntity;

import java.time.DayOfWeek;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * A time frame determines the period of the week in which a rule should be managed for compliance issues.
 *
 */
@Entity
@Table(name = "TIME_FRAMES")
@SequenceGenerator(name = "TIME_FRAMES_SEQ", allocationSize = 500)
public class TimeFrame extends BaseEntity {

	/**
	 * Pads to two digits, so hour 9 and minute 5 print as "09:05".
	 */
	private static final String STRING_FORMAT = "%02d:%02d";

	private static final long serialVersionUID = -8441408232183887171L;

	@Id
	@GeneratedValue(generator = "TIME_FRAMES_SEQ", strategy = GenerationType.SEQUENCE)
	private Long id;

	/**
	 * A group id of the different time frames that represents an independent event.
	 *
	 * Example: If we want to define a period that starts on a monday 09:00 and ends monday 12:00 and then also
	 * tuesday 14:00 to 16:00, then the monday and tuesday rows share the same group id.
	 *
	 */
	@Column(name = "GROUP_ID")
	private String groupId;

	/**
	 * The day of week for the period start
	 */
	@Column(name = "DAY_OF_WEEK", nullable = false)
	@Enumerated(EnumType.STRING)
	private DayOfWeek dayOfWeek;

	/**
	 * The hour when the period should start
	 *
	 * 24 hours format (0-23)
	 */
	@Column(name = "START_HOUR", nullable = false)
	private Integer startHour;

	/**
	 * The minutes of start (0-59)
	 */
	@Column(name = "START_MIN", nullable = false)
	private Integer startMin;

	/**
	 * The hour to end running the compliance rule
	 *
	 * 24 hours format (0-23)
	 */
	@Column(name = "END_HOUR", nullable = false)
	private Integer endHour;

	/**
	 * The minutes of end (0-59)
	 */
	@Column(name = "END_MIN", nullable = false)
	private Integer endMin;

	/**
	 * Reference to the scheduler
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "SCHEDULER_ID")
	ComplianceRuleScheduler scheduler;

	public TimeFrame() {
	}

	public TimeFrame(Long id) {
		this.id = id;
	}

	public Long getId() {
		return id;
	}

	public String getGroupId() {
		return groupId;
	}

	public TimeFrame setGroupId(String groupId) {
		this.groupId = groupId;
		return this;
	}

	public DayOfWeek getDayOfWeek() {
		return dayOfWeek;
	}

	public TimeFrame setDayOfWeek(DayOfWeek dayOfWeek) {
		this.dayOfWeek = dayOfWeek;
		return this;
	}

	public Integer getStartHour() {
		return startHour;
	}

	public TimeFrame setStartHour(Integer startHour) {
		this.startHour = startHour;
		return this;
	}

	public Integer getStartMin() {
		return startMin;
	}

	public TimeFrame setStartMin(Integer startMin) {
		this.startMin = startMin;
		return this;
	}

	public Integer getEndHour() {
		return endHour;
	}

	public TimeFrame setEndHour(Integer endHour) {
		this.endHour = endHour;
		return this;
	}

	/**
	 * Parses "HH:MM", so "09:30" gives hour 9 and minute 30. No range check is made here, so
	 * "25:70" is stored as given.
	 */
	public TimeFrame setStart(String start) {

		int[] startAsInt = stringToInt(start);

		this.setStartHour(startAsInt[0]);
		this.setStartMin(startAsInt[1]);

		return this;
	}

	public TimeFrame setEnd(String end) {

		int[] endAsInt = stringToInt(end);

		this.setEndHour(endAsInt[0]);
		this.setEndMin(endAsInt[1]);

		return this;
	}

	/* startTime/endTime should be HH:MM format */
	private int[] stringToInt(String time) {
		// Index 0 holds the hour and index 1 the minute.
		int[] startAsInt = new int[2];

		// Input without a colon throws ArrayIndexOutOfBoundsException, and non-digits throw
		// NumberFormatException. Parts after the second are ignored, so "09:30:15" drops the 15.
		String[] startTime = time.split(":");

		startAsInt[0] = Integer.parseInt(startTime[0]);
		startAsInt[1] = Integer.parseInt(startTime[1]);

		return startAsInt;
	}

	public Integer getEndMin() {
		return endMin;
	}

	public TimeFrame setEndMin(Integer endMin) {
		this.endMin = endMin;
		return this;
	}

	public ComplianceRuleScheduler getScheduler() {
		return scheduler;
	}

	public TimeFrame setScheduler(ComplianceRuleScheduler scheduler) {
		this.scheduler = scheduler;
		return this;
	}

	/**
	 * @return the minute of the day that this time frame starts. for example if start time is 5:34, than this method
	 *         will return 334.
	 */
	public int getStartMinuteOfTheDay() {
		// 9:00 gives 540. A null hour or minute throws NullPointerException when unboxed.
		return (getStartHour() * 60) + getStartMin();
	}

	/**
	 * @return the minute of the day that this time frame ends. for example if end time is 5:34, than this method
	 *         will return 334.
	 */
	public int getEndMinuteOfTheDay() {
		// Nothing is adjusted when the end falls earlier in the day than the start. For 23:00 to
		// 01:00, start is 1380 and end is 60.
		return (getEndHour() * 60) + getEndMin();
	}

	@Override
	public String toString() {
		return new ToStringBuilder(this, ToStringStyle.SIMPLE_STYLE)
				.append("groupId", groupId)
				.append("dayOfWeek", dayOfWeek)
				.append("start", String.format(STRING_FORMAT, startHour, startMin))
				.append("end", String.format(STRING_FORMAT, endHour, endMin))
				.build();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof TimeFrame)) return false;
		// BaseEntity's equality must agree as well. The scheduler is not compared here.
		if (!super.equals(o)) return false;

		TimeFrame that = (TimeFrame) o;

		if (!Objects.equals(groupId, that.getGroupId())) return false;
		if (dayOfWeek != that.dayOfWeek) return false;
		if (!Objects.equals(startHour, that.startHour)) return false;
		if (!Objects.equals(startMin, that.startMin)) return false;
		if (!Objects.equals(endHour, that.endHour)) return false;
		return Objects.equals(endMin, that.endMin);

	}

	@Override
	public int hashCode() {
		// Uses super.hashCode and the same fields as equals, so equal frames always hash alike.
		int result = super.hashCode();
		result = 31 * result + (groupId != null ? groupId.hashCode() : 0);
		result = 31 * result + (dayOfWeek != null ? dayOfWeek.hashCode() : 0);
		result = 31 * result + (startHour != null ? startHour.hashCode() : 0);
		result = 31 * result + (startMin != null ? startMin.hashCode() : 0);
		result = 31 * result + (endHour != null ? endHour.hashCode() : 0);
		result = 31 * result + (endMin != null ? endMin.hashCode() : 0);
		return result;
	}
}
