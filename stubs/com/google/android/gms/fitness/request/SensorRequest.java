// Stand-in for Google Fit's SensorRequest: live points of one type.
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;

import java.util.concurrent.TimeUnit;

public final class SensorRequest {
  public final DataType dataType;

  private SensorRequest(DataType dataType) {
    this.dataType = dataType;
  }

  public static final class Builder {
    private DataType dataType;

    public Builder setDataSource(DataSource dataSource) {
      // Only the source's type is used, and only if no type was set; Google Fit listens to that
      // exact source.
      if (dataType == null) dataType = dataSource.getDataType();
      return this;
    }

    public Builder setDataType(DataType dataType) {
      this.dataType = dataType;
      return this;
    }

    /** Points are delivered as they are recorded. */
    public Builder setSamplingRate(long interval, TimeUnit timeUnit) {
      return this;
    }

    public SensorRequest build() {
      return new SensorRequest(dataType);
    }
  }
}
