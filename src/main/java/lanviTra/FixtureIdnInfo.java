/*
 * Holds a fixture's name and FPGA text as decoded from a locate reply; only the name can be read
 * back.
 */
package lanviTra;

/**
 * The fixture a module sits in.
 */
public class FixtureIdnInfo {
    private String name;
    private String fpga_1;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setFpga_1(String fpga_1) {
        this.fpga_1 = fpga_1;
    }
}
