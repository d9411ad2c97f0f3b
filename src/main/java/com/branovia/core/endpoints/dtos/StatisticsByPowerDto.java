/*
 * Holds the counts for one power group: a total, an ok count and an unmanaged count. The fields
 * are boxed Longs, so unset values are null. Setters return this so a whole breakdown can be built
 * in a single chained expression.
 */
package com.branovia.core.endpoints.dtos;

public class StatisticsByPowerDto {
    private Long total;
    private Long ok;
    private Long unmanaged;

    public Long getTotal() {
        return total;
    }

    public StatisticsByPowerDto setTotal(Long total) {
        this.total = total;
        return this;
    }

    public Long getOk() {
        return ok;
    }

    public StatisticsByPowerDto setOk(Long ok) {
        this.ok = ok;
        return this;
    }

    public Long getUnmanaged() {
        return unmanaged;
    }

    public StatisticsByPowerDto setUnmanaged(Long unmanaged) {
        this.unmanaged = unmanaged;
        return this;
    }

    @Override
    public String toString() {
        return "StatisticsByPowerDto{" +
                "total=" + total +
                ", ok=" + ok +
                ", unmanaged=" + unmanaged +
                '}';
    }
}
