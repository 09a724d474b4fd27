// Stand-in for Google Fit's DataPoint: a step value at a time, from its original source.
package com.google.android.gms.fitness.data;

public final class DataPoint {
  private final DataSource originalDataSource;
  private final Value steps;
  private final long timeMillis;

  public DataPoint(DataSource originalDataSource, int steps, long timeMillis) {
    this.originalDataSource = originalDataSource;
    this.steps = new Value(steps);
    this.timeMillis = timeMillis;
  }

  public DataType getDataType() {
    return originalDataSource.getDataType();
  }

  /**
   * The field is ignored and the steps value is returned, unlike Google Fit, which reads the named
   * field.
   */
  public Value getValue(Field field) {
    return steps;
  }

  public DataSource getOriginalDataSource() {
    return originalDataSource;
  }

  public long getTimeMillis() {
    return timeMillis;
  }
}
