package com.huawei.hms.nearby;

import com.huawei.hms.nearby.transfer.Data;

import java.util.HashMap;
import java.util.Map;

/**
 * Tracks transfer progress.
 */
public class TransferTracker {
    /**
     * Maps endpoint id to a map of transfer id to progress. An endpoint key exists only while it
     * has a transfer. Plain HashMaps with no locking.
     */
    public Map<String, Map<Long, TransferProgress>> records;

    public TransferTracker() {
        records = new HashMap<>();
    }

    /**
     * Add a transfer to the tracker.
     *
     * @param endpointId Endpoint Id.
     * @param data Data instance.
     */
    public void addTransfer(String endpointId, Data data) {
        Map<Long, TransferProgress> transfers = records.get(endpointId);
        if (transfers == null) {
            transfers = new HashMap<>();
        }
        // Every add starts at 0 of 0 bytes, so re-adding an existing data id resets its progress.
        TransferProgress progress = new TransferProgress(0, 0);
        transfers.put(data.getId(), progress);
        // Put back every time so a freshly created inner map gets stored.
        records.put(endpointId, transfers);
    }

    /**
     * Remove transfer.
     *
     * @param endpointId Endpoint Id.
     * @param id Transfer id.
     */
    public void removeTransfer(String endpointId, long id) {
        Map<Long, TransferProgress> transfers = records.get(endpointId);
        if (transfers == null) {
            return;
        }
        transfers.remove(id);
        // Dropping the empty inner map keeps getTransfers returning null for endpoints with no
        // transfers.
        if (transfers.size() == 0) {
            records.remove(endpointId);
        }
    }

    /**
     * Update transfer progress.
     *
     * @param endpointId Endpoint Id.
     * @param id Transfer id.
     * @param transferred Transferred bytes.
     * @param total Total bytes.
     */
    public void updateTransfer(String endpointId, long id, long transferred, long total) {
        Map<Long, TransferProgress> transfers = records.get(endpointId);
        // Updates for unknown endpoints or ids are ignored and never create entries.
        if (transfers == null) {
            return;
        }
        TransferProgress progress = transfers.get(id);
        if (progress != null) {
            progress.setTransferred(transferred);
            progress.setTotal(total);
        }
    }

    /**
     * Get all transfers for an endpoint.
     *
     * @param endpointId Endpoint Id.
     * @return Transfers.
     */
    public Map<Long, TransferProgress> getTransfers(String endpointId) {
        // Returns null for an unknown endpoint. Otherwise it returns the live inner map, so edits
        // to it change the tracker.
        return records.get(endpointId);
    }

    /**
     * Clear all transfers.
     */
    public void clearTransfers() {
        records.clear();
    }

    /**
     * Detail of a transfer.
     */
    public static class TransferProgress {
        public long transferred;

        public long total;

        public TransferProgress(long transferred, long total) {
            this.transferred = transferred;
            this.total = total;
        }

        public void setTotal(long total) {
            this.total = total;
        }

        public void setTransferred(long transferred) {
            this.transferred = transferred;
        }

        public long getTotal() {
            return total;
        }

        public long getTransferred() {
            return transferred;
        }
    }
}
