// Stand-in for Google Fit's DataReadRequest: one source or one type, over a time range.
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;

import java.util.concurrent.TimeUnit;

public final class DataReadRequest {
  public final DataType dataType;
  public final long startTimeMillis;
  public final long endTimeMillis;

  private DataReadRequest(Builder builder) {
    dataType = builder.dataType;
    startTimeMillis = builder.startTimeMillis;
    endTimeMillis = builder.endTimeMillis;
  }

  public static final class Builder {
    private DataType dataType;
    private long startTimeMillis;
    private long endTimeMillis;

    public Builder read(DataSource dataSource) {
      // Only the source's type is kept, so reads cover every source of that type; Google Fit reads
      // just that source.
      this.dataType = dataSource.getDataType();
      return this;
    }

    public Builder read(DataType dataType) {
      this.dataType = dataType;
      return this;
    }

    public Builder setTimeRange(long start, long end, TimeUnit timeUnit) {
      startTimeMillis = timeUnit.toMillis(start);
      endTimeMillis = timeUnit.toMillis(end);
      return this;
    }

    public DataReadRequest build() {
      return new DataReadRequest(this);
    }
  }
}
