/*
 * Public-field record for one trim and year of a vehicle model. Beside an id and display name, it
 * holds a wide set of model_ fields: body, engine layout, size and output, fuel, speed,
 * drivetrain, seating, dimensions, weight, consumption, fuel capacity and CO2. Every field starts
 * null, including the numeric ones, which use Integer so an absent value stays distinct from zero.
 */
package com.telnovia.messages;

public class VehicleTrimsToYearsContract
{
    public Integer VehicleTrimID = null;
    public Integer Year  = null;
    public Integer model_id  = null;
    /**
     * model_make_id is a String while model_id is an Integer.
     */
    public String model_make_id = null;
    public String model_name = null;
    public String model_trim = null;
    public Integer model_year  = null;
    public String model_body = null;
    public String model_engine_position = null;
    public Integer model_engine_cc  = null;
    public Integer model_engine_cyl  = null;
    public String model_engine_type = null;
    public Integer model_engine_valves_per_cyl  = null;
    public Integer model_engine_power_ps  = null;
    public Integer model_engine_power_rpm  = null;
    public Integer model_engine_torque_nm  = null;
    public Integer model_engine_torque_rpm  = null;
    /**
     * Bore, stroke, compression, 0-100 time and consumption are strings, so callers must parse
     * them before doing arithmetic.
     */
    public String model_engine_bore_mm = null;
    public String model_engine_stroke_mm = null;
    public String model_engine_compression  = null;
    public String model_engine_fuel = null;
    public Integer model_top_speed_kph  = null;
    public String model_0_to_100_kph  = null;
    public String model_drive = null;
    public String model_transmission_type = null;
    public Integer model_seats  = null;
    public Integer model_doors  = null;
    public Integer model_weight_kg  = null;
    public Integer model_length_mm  = null;
    public Integer model_width_mm  = null;
    public Integer model_height_mm  = null;
    public Integer model_wheelbase_mm  = null;
    public String model_lkm_hwy = null;
    public String model_lkm_mixed = null;
    public String model_lkm_city = null;
    public Integer model_fuel_cap_l  = null;
    public Integer model_sold_in_us  = null;
    public String model_co2 = null;
    public String model_make_display = null;
    public String DisplayName = null;
    public Integer ID = null;

}
