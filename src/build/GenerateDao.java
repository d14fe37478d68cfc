import org.greenrobot.greendao.generator.DaoGenerator;
import org.greenrobot.greendao.generator.Entity;
import org.greenrobot.greendao.generator.Schema;

/**
 * Build step: greenDAO's generator writes the module database's classes (db.entity.Module and
 * greendao.DaoMaster, DaoSession, ModuleDao) into the folder given as the first argument.
 */
public class GenerateDao {
    public static void main(String[] args) throws Exception {
        Schema schema = new Schema(1, "com.torbelor.bipark.njnagarden.greendao");
        Entity module = schema.addEntity("Module");
        module.setJavaPackage("com.torbelor.bipark.njnagarden.db.entity");
        module.addIdProperty();
        module.addStringProperty("code");
        module.addStringProperty("main");
        new DaoGenerator().generateAll(schema, args[0]);
    }
}
