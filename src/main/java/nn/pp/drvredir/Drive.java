package nn.pp.drvredir;

/**
 * A local drive that can be redirected: its name (e.g. "D:") and a description of its type.
 */
class Drive {
    private String name;
    private String description;

    Drive(String name, String description) {
        this.name = name;
        this.description = description;
    }

    String getName() {
        return name;
    }

    String getNameAndDescription() {
        // Without a description only the name shows: "D:" rather than "D: ()".
        if (description == null || description.length() == 0)
            return name;
        return name + " (" + description + ")";
    }
}
