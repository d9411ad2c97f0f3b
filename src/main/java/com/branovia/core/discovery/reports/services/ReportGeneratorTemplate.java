package com.branovia.core.discovery.reports.services;

import com.google.common.net.MediaType;
import com.branovia.core.discovery.backend.entities.BackendDiscoveryEntry;

import java.io.InputStream;
import java.util.Iterator;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;

public interface ReportGeneratorTemplate {

    /**
     * Generate discovery report by the given data provider into the given format.
     * 
     * @param format
     *            target report format
     * @param dataProvider
     *            data provider, acting as a cursor - provides the report data on demand
     * @return an input stream containing report in the requested format. The stream must be closed after read.
     */
    public InputStream generateReport(MediaType format, DataProvider dataProvider);

    /**
     * A data provider for generating a report. Acts like a cursor, which reads the data from the service layer on demand.
     */
    abstract class DataProvider implements Iterable<BackendDiscoveryEntry> {

        /**
         * The current page and its iterator. Both are always set, because the constructor reads
         * the first page.
         */
        private Page<BackendDiscoveryEntry> page;

        private Iterator<BackendDiscoveryEntry> iterator;

        /**
         * Reads the first page eagerly by calling readPage from the constructor. A subclass's own
         * field initializers have not run yet, so readPage may use only captured or inherited
         * state.
         */
        public DataProvider(int pageSize, Sort sort) {
            readPageIntern(PageRequest.of(0, pageSize, sort));
        }

        @Override
        public Iterator<BackendDiscoveryEntry> iterator() {
            // Every call returns a view over the same shared cursor, so the provider can be
            // traversed only once. A second iterator continues where the first stopped.
            return new Iterator<BackendDiscoveryEntry>() {

                @Override
                public boolean hasNext() {
                    // Loads the next page only when the current one is exhausted and another
                    // exists.
                    if (isEndOfPage()) {
                        readPageIntern(page.nextPageable());
                    }

                    return iterator.hasNext();
                }

                @Override
                public BackendDiscoveryEntry next() {
                    // Does not advance pages itself. Call hasNext first, or next throws at a page
                    // boundary.
                    return iterator.next();
                }

                @Override
                public void remove() {
                    throw new UnsupportedOperationException();
                }
            };
        }

        private boolean isEndOfPage() {
            // True only at a page boundary with more pages left to read.
            return !iterator.hasNext() && page.hasNext();
        }

        private void readPageIntern(Pageable pageable) {
            page = readPage(pageable);
            iterator = page.iterator();
        }

        protected abstract Page<BackendDiscoveryEntry> readPage(Pageable pageable);
    }
}
