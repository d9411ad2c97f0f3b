/*
 * Holds server counts for a statistics view. It keeps an overall total and a managed count, plus
 * one StatisticsByPowerDto breakdown for servers that are on and one for servers that are off.
 * Setters return this for chaining. The fields are boxed Longs, so an unset count stays null
 * rather than zero.
 */
package com.branovia.core.endpoints.dtos;

public class ServerStatisticsDto {
    private Long total;
    private Long managed;
    private StatisticsByPowerDto on;
    private StatisticsByPowerDto off;

    public Long getTotal() {
        return total;
    }

    public ServerStatisticsDto setTotal(Long total) {
        this.total = total;
        return this;
    }

    public StatisticsByPowerDto getOn() {
        return on;
    }

    public ServerStatisticsDto setOn(StatisticsByPowerDto on) {
        this.on = on;
        return this;
    }

    public StatisticsByPowerDto getOff() {
        return off;
    }

    public ServerStatisticsDto setOff(StatisticsByPowerDto off) {
        this.off = off;
        return this;
    }

    public Long getManaged() {
        return managed;
    }

    public ServerStatisticsDto setManaged(Long managed) {
        this.managed = managed;
        return this;
    }

    @Override
    public String toString() {
        return "ServerStatisticsDto{" +
                "total=" + total +
                ", managed=" + managed +
                ", on=" + on +
                ", off=" + off +
                '}';
    }
}
