package com.branovia.worker.drivers.vsphere;

import com.vmware.vim25.ManagedObjectReference;

import java.util.Objects;

/**
 * Lets a vSphere managed object reference serve as a map key: two wrappers are equal when they
 * name the same object type and id.
 */
public class ManagedObjectReferenceWrapper {

    private final ManagedObjectReference mor;

    public ManagedObjectReferenceWrapper(ManagedObjectReference mor) {
        this.mor = mor;
    }

    public ManagedObjectReference getMor() {
        return mor;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ManagedObjectReferenceWrapper)) {
            return false;
        }
        ManagedObjectReference other = ((ManagedObjectReferenceWrapper) o).mor;
        return Objects.equals(mor.getType(), other.getType()) && Objects.equals(mor.getVal(), other.getVal());
    }

    @Override
    public int hashCode() {
        return Objects.hash(mor.getType(), mor.getVal());
    }

    @Override
    public String toString() {
        return mor.getVal();
    }
}
