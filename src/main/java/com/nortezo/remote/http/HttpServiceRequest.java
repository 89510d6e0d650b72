/*
 * Carries one remote method call as an Externalizable object: service id, method name, parameter
 * types, arguments, user id, region code and a timestamp. Parameter types are kept as class-name
 * strings so they serialize as plain strings, and getParamTypes turns them back into Class
 * objects. writeExternal and readExternal handle the fields in one fixed order, so the two must
 * change together.
 */
package com.nortezo.remote.http;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class HttpServiceRequest implements Externalizable
{
    /**
     * serialVersionUID
     */
    static final long serialVersionUID = 5399007581408999179L;

    /**
     * 远程调用方法名
     */
    private String methodName;

    /**
     * 远程调用方法参数类型（将Class转换成javabean可持久化的String类型）
     */
    private String[] paramTypesName;

    /**
     * 远程调用方法参数
     */
    private Object[] args;

    /**
     * 服务调用方在远程调用时传递方法的参数usersid
     */
    private String usersid;

    /**
     * 调用的远程服务serviceid
     */
    private String serviceid;

    /**
     * 调用的远程服务的当前地域编码
     */
    private String curRegionBH;

    /**
     * 调用的远程服务的最后更新时间
     */
    private long lastUpdateTime;

    /**
     * Externalizable needs a public no-argument constructor to create the instance before
     * readExternal fills it in.
     */
    public HttpServiceRequest()
    {

    }

    /**
     * 构造函数
     * 
     * @param serviceid 远程服务Id
     * @param methodToCall 要调用方法的名称
     * @param paramTypes 参数类型数组
     * @param args 参数对象数组
     */
    public HttpServiceRequest(String serviceid, String methodToCall, Class[] paramTypes, Object[] args)
    {
        this.serviceid = serviceid;
        this.methodName = methodToCall;
        // Converts the Class array to names at construction time; the Class objects themselves are
        // not kept.
        setParamTypes(paramTypes);
        this.args = args;
    }

    /**
     * 构造函数
     * 
     * @param serviceid 远程服务Id
     * @param methodToCall 要调用方法的名称
     * @param paramTypes 参数类型数组
     * @param args 参数对象数组
     * @param usersid 远程服务参数中的usersid
     */
    public HttpServiceRequest(String serviceid, String methodToCall, Class[] paramTypes, Object[] args, String usersid)
    {
        this(serviceid, methodToCall, paramTypes, args);
        this.usersid = usersid;
    }

    /**
     * 构造函数
     * 
     * @param serviceid 远程服务Id
     * @param methodToCall 要调用方法的名称
     * @param paramTypes 参数类型数组
     * @param args 参数对象数组
     * @param usersid 远程服务参数中的usersid
     * @param curRegionBH 当前登录用户的地域编码
     */
    public HttpServiceRequest(String serviceid, String methodToCall, Class[] paramTypes, Object[] args, String usersid,
        String curRegionBH)
    {
        this(serviceid, methodToCall, paramTypes, args, usersid);
        this.curRegionBH = curRegionBH;
    }

    /**
     * 取得要调用方法的名称
     * 
     * @return String 远程服务方法名称
     */
    public String getMethodName()
    {
        return methodName;
    }

    /**
     * 设置要调用方法的名称
     * 
     * @param methodName 远程服务方法名称
     */
    public void setMethodName(String methodName)
    {
        this.methodName = methodName;
    }

    /**
     * 取得参数类型数组
     * 
     * @return Class[]类型 远程服务参数类型
     */
    public Class[] getParamTypes()
    {
        // Requires paramTypesName to be set, either through a constructor, setParamTypes or
        // readExternal; otherwise reading its length throws.
        Class[] result = new Class[paramTypesName.length];
        for (int i = 0; i < paramTypesName.length; i++)
        {
            String type = paramTypesName[i];
            Class arg = null;
            // A null name maps to a null Class. Primitive names are matched by hand because
            // Class.forName cannot resolve them; for example, int.class.getName() gives "int",
            // which maps back to Integer.TYPE.
            if (type == null)
            {
                arg = null;
            }
            else if (type.equals("int"))
            {
                arg = Integer.TYPE;
            }
            else if (type.equals("boolean"))
            {
                arg = Boolean.TYPE;
            }
            else if (type.equals("float"))
            {
                arg = Float.TYPE;
            }
            else if (type.equals("byte"))
            {
                arg = Byte.TYPE;
            }
            else if (type.equals("short"))
            {
                arg = Short.TYPE;
            }
            else if (type.equals("char"))
            {
                arg = Character.TYPE;
            }
            else if (type.equals("long"))
            {
                arg = Long.TYPE;
            }
            else if (type.equals("double"))
            {
                arg = Double.TYPE;
            }
            else
            {
                try
                {
                    // Covers class names and array names alike; for example, String[] is stored as
                    // "[Ljava.lang.String;", which Class.forName resolves.
                    arg = Class.forName(type);
                }
                catch (ClassNotFoundException e)
                {
                    // Only the exception's message is carried into the RuntimeException.
                    throw new RuntimeException(e.getLocalizedMessage());
                }
            }

            result[i] = arg;
        }
        return result;
    }

    /**
     * 设置参数类型数组
     * 
     * @param paramTypes 远程服务参数类型
     */
    public void setParamTypes(Class[] paramTypes)
    {
        // The array and each element must be non-null, or getName or length throws.
        this.paramTypesName = new String[paramTypes.length];

        for (int i = 0; i < paramTypes.length; i++)
        {
            Class type = paramTypes[i];
            this.paramTypesName[i] = type.getName();
        }
    }

    /**
     * 取得参数对象数组
     * 
     * @return Object[]类型远程服务参数对象
     */
    public Object[] getArgs()
    {
        return args;
    }

    /**
     * 设置参数对象数组
     * 
     * @param args 参数数组
     */
    public void setArgs(Object[] args)
    {
        this.args = args;
    }

    public String getUsersid()
    {
        return usersid;
    }

    public void setUsersid(String usersid)
    {
        this.usersid = usersid;
    }

    public String getServiceid()
    {
        return serviceid;
    }

    public String getCurRegionBH()
    {
        return curRegionBH;
    }

    public void setCurRegionBH(String curRegionBH)
    {
        this.curRegionBH = curRegionBH;
    }

    public long getLastUpdateTime()
    {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(long lastUpdateTime)
    {
        this.lastUpdateTime = lastUpdateTime;
    }

    /**
     * 传输对象序列化
     * 
     * @param out ObjectOutput对象
     */
    public void writeExternal(ObjectOutput out) throws IOException
    {
        // The args array and each of its elements must be serializable for this write to succeed.
        out.writeObject(methodName);
        out.writeObject(paramTypesName);
        out.writeObject(args);
        out.writeObject(usersid);
        out.writeObject(serviceid);
        out.writeObject(curRegionBH);
        // Written as a primitive, so readExternal must read it back with readLong.
        out.writeLong(lastUpdateTime);
    }

    /**
     * 传输对象从输入流中读取.
     * 
     * @param in 对象输入流
     */
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
    {
        // Reads fields in exactly the order writeExternal wrote them, with each cast matching the
        // written type.
        this.methodName = (String) in.readObject();
        this.paramTypesName = (String[]) in.readObject();
        this.args = (Object[]) in.readObject();
        this.usersid = (String) in.readObject();
        this.serviceid = (String) in.readObject();
        this.curRegionBH = (String) in.readObject();
        this.lastUpdateTime = in.readLong();
    }

}
